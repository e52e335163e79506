/*
 * Shows the home section titles in a ListView and, on a tap, loads the class named at the same
 * position of a second string array and hands an Intent for it to ActivityLauncher. As the top
 * screen it names no parent classes and reports Up as unavailable, while still asking the base
 * class for a toolbar.
 */
package com.mivorio.dev702461.app843920;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the app's sections and starts the tapped one by its class name.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView sections = (ListView) findViewById(R.id.sections);
        sections.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_section_titles)));
        sections.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // A section whose screen is not in this build is listed but opens nothing.
            Class<?> cls = Class.forName(getResources().getStringArray(R.array.home_section_classes)[position]);
            ActivityLauncher.launch(this, new Intent(this, cls));
        } catch (ClassNotFoundException e) {
            // do nothing
        }
    }

    @Override
    protected void setContentView() {
        // Called by MivorioActivity.onCreate, so the home_main layout, with its sections list and
        // any toolbar, exists before this class's onCreate looks up its views.
        setContentView(R.layout.home_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty array makes ParentChecker.findParent return null, so Up from here would only
        // finish the screen.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
