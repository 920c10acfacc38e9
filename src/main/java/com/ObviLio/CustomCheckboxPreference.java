/*
 * Checkbox preference that changes one thing: its title can wrap over several lines instead of
 * being cut to one.
 */
package com.ObviLio;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) { super(context); }
    public CustomCheckboxPreference(Context context, AttributeSet attrs) { super(context, attrs); }
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        // The title is found by the platform id android.R.id.title. If the bound layout has no
        // such view, binding goes on unchanged; otherwise setSingleLine(false) lets long titles
        // wrap.
        if (tv != null) tv.setSingleLine(false);
    }
}
