/*
 * Lets the user browse device folders and store one as the download location. Browsing starts at
 * the saved "_download_location", or at Constants.ROOT_FOLDER when none is saved.
 * currentFolderPath tracks the folder being listed. Each navigation click changes it and calls
 * inflateDirectoryContent, which rebuilds the breadcrumb text and the row list. onResume does the
 * first listing, after the views exist. The choose button writes currentFolderPath back to
 * settings and posts events that close the screen and announce the new location.
 */
package com.daldabex.instasaver.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldabex.instasaver.R;
import com.daldabex.instasaver.adapters.AdapterFolderChooser;
import com.daldabex.instasaver.events.EventsFromFragments;
import com.daldabex.instasaver.helpers.Constants;
import com.daldabex.instasaver.helpers.SFUtils;
import com.daldabex.instasaver.models.ModelFolderChooser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FragmentADFolderChooser extends FragmentBase {

    Toolbar fadfc_toolbar;
    TextView fadfc_tv_root_folders, fadfc_tv_folders;
    RecyclerView fadfc_rv_listing;

    AdapterFolderChooser adapterFolderChooser;
    /**
     * presentlySelectedPath keeps the folder saved when the screen opened; currentFolderPath
     * changes with each step up or down.
     */
    String currentFolderPath = "", presentlySelectedPath = "";

    ArrayList<ModelFolderChooser> modelFolderChooserArrayList = new ArrayList<>();

    public static FragmentADFolderChooser newInstance() {

        Bundle bundle = new Bundle();

        FragmentADFolderChooser fragmentADFolderChooser = new FragmentADFolderChooser();
        fragmentADFolderChooser.setArguments(bundle);
        return fragmentADFolderChooser;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {

        // An empty stored value means no location was chosen yet, so browsing starts at the root
        // folder.
        presentlySelectedPath = settingsManager.getStringField("_download_location").isEmpty() ?
                Constants.ROOT_FOLDER : settingsManager.getStringField("_download_location");

        currentFolderPath = presentlySelectedPath;
        return layoutInflater.inflate(R.layout.fragment_ad_folder_chooser, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fadfc_toolbar = view.findViewById(R.id.fadfc_toolbar);
        SFUtils.setCustomFontOnToolbar(context, fadfc_toolbar);
        fadfc_toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);

        fadfc_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EventBus.getDefault().post(new EventsFromFragments().setHandleBackPress(true));
            }
        });

        fadfc_tv_folders = view.findViewById(R.id.fadfc_tv_folders);
        fadfc_tv_root_folders = view.findViewById(R.id.fadfc_tv_root_folders);

        view.findViewById(R.id.fadfc_fab_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Save Location & Exit; after going up the path has no trailing separator, which
                // DownloadService needs to join the location to a file name.
                settingsManager.updateStringField("_download_location",
                        currentFolderPath.endsWith(File.separator) ? currentFolderPath : currentFolderPath + File.separator);
                // The first event closes this screen and the second announces the changed
                // location; both follow the settings write.
                EventBus.getDefault().post(new EventsFromFragments().setHandleBackPress(true));
                EventBus.getDefault().post(new EventsFromFragments().setOnNewDownloadLocationSet(true));
            }
        });

        fadfc_rv_listing = view.findViewById(R.id.fadfc_rv_listing);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        fadfc_rv_listing.setLayoutManager(layoutManager);

        adapterFolderChooser = new AdapterFolderChooser(modelFolderChooserArrayList, new AdapterFolderChooser.RecyclerViewClickListener() {
            @Override
            public void onItemClickListener(View view, int position) {

                ModelFolderChooser presentlyClickedItem = modelFolderChooserArrayList.get(position);
                // The "up" row has an empty path; other rows hold a child folder path that ends
                // with a separator.
                if (presentlyClickedItem.get_view_type() == AdapterFolderChooser.VIEW_TYPE_UP) {

                    // Folder Up
                    File currentFolder = new File(currentFolderPath);
                    // At a filesystem root getParentFile returns null, which isValidDirectory
                    // rejects, so Up then leaves the path unchanged.
                    if (isValidDirectory(currentFolder)) {

                        File currentFolderParent = currentFolder.getParentFile();
                        if (isValidDirectory(currentFolderParent)) {

                            // getAbsolutePath has no trailing separator, e.g. going up from
                            // "/storage/emulated/0/Download/" gives "/storage/emulated/0".
                            currentFolderPath = currentFolderParent.getAbsolutePath();
                            inflateDirectoryContent();
                        }
                    }
                } else {

                    // Folder Down
                    File presentlyClickedFile = new File(presentlyClickedItem.get_folder_path());
                    if (isValidDirectory(presentlyClickedFile)) {

                        currentFolderPath = presentlyClickedItem.get_folder_path();
                        inflateDirectoryContent();
                    }
                }
            }
        });
        fadfc_rv_listing.setAdapter(adapterFolderChooser);
    }

    private void inflateDirectoryContent() {

        SFUtils.log(currentFolderPath);

        File fileByPath = new File(currentFolderPath);

        if (isValidDirectory(fileByPath)) {

            // File.list returns null when the folder can't be read, and then nothing is rebuilt
            // and the previous listing stays.
            if (fileByPath.list() != null) {

                String currentFolder = currentFolderPath;
                fadfc_tv_root_folders.setText(String.format(Locale.ENGLISH, "%s %s",
                        "Internal Storage", getString(R.string.dir_next)));
                // For "/storage/emulated/0/Download/Insta/" the prefix is cut to
                // "Download/Insta/", and each separator then becomes the dir_next text between
                // names. The bare "/storage/emulated/0", reached by going up, fails this first
                // test and leaves an empty breadcrumb, and the label shows without the arrow.
                if (currentFolder.contains("/storage/emulated/0/")) {
                    currentFolder = currentFolder.replace("/storage/emulated/0/", "");
                    fadfc_tv_root_folders.setText(String.format(Locale.ENGLISH, "%s %s",
                            "Internal Storage", getString(R.string.dir_next)));
                } else if (currentFolder.contains("/storage/emulated/0")) {
                    currentFolder = "";
                    fadfc_tv_root_folders.setText("Internal Storage");
                }

                fadfc_tv_folders.setText(String.format(Locale.ENGLISH, " %s",
                        currentFolder.replace(File.separator, " " + getString(R.string.dir_next) + " ")));
                modelFolderChooserArrayList.clear();
                adapterFolderChooser.notifyDataSetChanged();

                // File drops a trailing separator, so the root matches with or without one.
                if (!new File(currentFolderPath).getPath().equalsIgnoreCase(Constants.getRootFolderPath())) {

                    // Don't show Up when on Root folder
                    modelFolderChooserArrayList.add(new ModelFolderChooser(getString(R.string.folder_up), "", false,
                            AdapterFolderChooser.VIEW_TYPE_UP));
                }

                for (String pathName : fileByPath.list()) {

                    // Names starting with a dot are hidden folders and are skipped.
                    if (!pathName.startsWith(".")) {

                        File selectedFile = new File(fileByPath.getAbsolutePath() + File.separator + pathName);
                        if (isValidDirectory(selectedFile)) {

                            // The child path ends with a separator. Every row of one listing gets
                            // the same selected flag, which is true only when the listed folder
                            // equals, ignoring case, the one saved when the screen opened.
                            modelFolderChooserArrayList.add(new ModelFolderChooser(pathName, fileByPath.getAbsolutePath() +
                                    File.separator + pathName + File.separator, currentFolderPath.equalsIgnoreCase(presentlySelectedPath), AdapterFolderChooser.VIEW_TYPE_FOLDER));
                        }
                    }
                }

                // Sorting
                Collections.sort(modelFolderChooserArrayList, new Comparator<ModelFolderChooser>() {
                    @Override
                    public int compare(ModelFolderChooser s1, ModelFolderChooser s2) {
                        return s1.get_name().compareTo(s2.get_name());
                    }
                });
                adapterFolderChooser.notifyItemInserted(modelFolderChooserArrayList.size() - 1);
            }
        }
    }

    private boolean isValidDirectory(File file) {

        // A folder must be readable and writable to count; null, such as the parent of a root, is
        // invalid.
        if (file != null && file.isDirectory() && file.canRead() && file.canWrite())
            return true;

        return false;
    }

    @Subscribe
    public void onEventMainThread(EventsFromFragments eventsFromFragments) {


    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the list each time the screen resumes, so folders created or removed in the
        // meantime show up.
        inflateDirectoryContent();
    }
}
