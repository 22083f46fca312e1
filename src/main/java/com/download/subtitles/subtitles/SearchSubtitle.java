/*
 * Runs a subtitle search screen: typing in the search field fetches title suggestions, picking one
 * loads a result list, and tapping a row either opens a series' episode list or downloads a
 * subtitle archive. The zip is written to the public Downloads directory, unzipped there and each
 * extracted file is added to the system download list. Network work runs in AsyncTasks and one raw
 * Thread, which share the activity fields itemName, mainMenuUrl, selectedLangCode, subMenuType,
 * menuName, categoryList and catMapList. Those fields are set on the UI thread before each task
 * starts. A single pDialog field holds the most recent progress dialog, and each task dismisses it
 * when done.
 */
package com.download.subtitles.subtitles;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.download.subtitles.simple.R;
import com.download.subtitles.subtitles.Custom.ClearableAutoCompleteTextView;
import com.download.subtitles.subtitles.Custom.CustomSpinnerAdapter;
import com.download.subtitles.subtitles.Helpers.ItemDetails;
import com.download.subtitles.subtitles.Helpers.SpinnerHelper;
import com.download.subtitles.subtitles.Helpers.SuggestGetSet;
import com.download.subtitles.subtitles.Utils.Decompress;
import com.download.subtitles.subtitles.Utils.JsonParse;
import com.download.subtitles.subtitles.Utils.OpenSubtitlesApp;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SearchSubtitle extends AppCompatActivity {

    ListView listView = null;
    TextView breadcrumbs = null;
    TextView messageTextView = null;
    TextView disclaimer = null;
    ClearableAutoCompleteTextView acTextView = null;
    /**
     * Rows for the result list, one map per item with CAT_LINK, CAT_NAME and CAT_IMAGE keys;
     * LoadResults refills it and its onPostExecute binds it to listView.
     */
    List<HashMap<String, String>> catMapList;
    /**
     * Code sent to the site for the chosen language, looked up in languages by the spinner's
     * title; it stays null until GetLanguages finishes or a spinner item is selected.
     */
    private String selectedLangCode;
    private Spinner spinner;

    private ProgressDialog pDialog;
    /**
     * First key of the map returned by getSubCategories; the value "Movie" makes a row tap
     * download a file, any other value makes it open a further list.
     */
    private String subMenuType;
    /**
     * URL passed to getSubCategories along with itemName; it is set from a tapped row's hidden URL
     * field, and the language part is rewritten when the spinner changes while an episode list is
     * shown.
     */
    private String mainMenuUrl;
    /**
     * Id of the chosen suggestion, or "Episodes" once a series row was tapped; null means no
     * result list is active, so a language change does not reload anything.
     */
    private String itemName;
    /**
     * Breadcrumb text built up as the user goes deeper, e.g. "Selected > Title > part1 > part2",
     * and shown above the list when results arrive.
     */
    private String menuName;
    private ArrayList categoryList = new ArrayList();
    /**
     * Set from a tapped movie row before downloadZip starts; downloadFile reads both fields to
     * fetch the archive and to name it.
     */
    private String selectedDownloadUrl = null;
    private String selectedDownloadName = null;
    private String fileName = null;
    /**
     * Downloads directory path with a trailing slash, set inside downloadFile and then read by
     * downloadZip as the extraction target and in the finish dialog.
     */
    private String filePath = null;

    /**
     * Map keys shared by QueryTask, which fills the suggestion rows, and the suggestion click
     * handler, which reads them back.
     */
    private String ITEM_ID = "itemId";
    private String ITEM_VAL = "itemVal";

    // Keys of the result list rows
    private static final String CAT_LINK = "link";
    private static final String CAT_NAME = "name";
    private static final String CAT_IMAGE = "image";
    /**
     * Maps a language's display name to the code the site expects; GetLanguages fills it and the
     * spinner shows its keys in sorted order.
     */
    private HashMap<String, String> languages = null;
    private String defaultLanguage = "English";

    public QueryTask queryTask;
    public SimpleAdapter suggestadapter;
    private String breadcrumbDelimiter = " > ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_subtitle);
        // The second call replaces the first, so the request that stays in force is LOCKED, which
        // holds whatever orientation the screen has at that moment.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Runs alongside the language load; if the site is reported down, its onPostExecute hides
        // the search field.
        new SiteCheck().execute();

        final ImageView infoImage = (ImageView) findViewById(R.id.info);
        infoImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                displayDialog(getString(R.string.dialogInfoTitle),
                        Html.fromHtml(getString(R.string.dialogInfoText)));
            }
        });


        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        View spinnerContainer = LayoutInflater.from(this).inflate(R.layout.toolbar_spinner, toolbar, false);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
        toolbar.addView(spinnerContainer, lp);

        spinner = (Spinner) spinnerContainer.findViewById(R.id.toolbar_spinner);

        // Changing language clears the cached lists and, when a result list is showing, reloads it
        // in the new language.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SpinnerHelper selected = (SpinnerHelper) parent.getItemAtPosition(position);
                selectedLangCode = languages.get(selected.getTitle());
                categoryList = new ArrayList();
                catMapList = new ArrayList<HashMap<String, String>>();
                if (itemName != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(acTextView.getWindowToken(), 0);
                    startProgressDialog(getString(R.string.loading));
                    if (itemName.equals("Episodes")) {
                        // Swap the language part of the episode list URL for the selected language
                        String[] mainMenuUrlTokens = mainMenuUrl.split("/");
                        // Example: "/a/b/xx-eng/c" splits into "", "a", "b", "xx-eng", "c"; with
                        // code "fre" the token becomes "xx-fre" and the loop rebuilds
                        // "/a/b/xx-fre/c". Empty tokens add no slash, and every token equal to the
                        // old one is replaced.
                        String languageToken = mainMenuUrlTokens[3];
                        String newLanguageToken = languageToken.split("-")[0].concat("-").concat(selectedLangCode);
                        String joinTokensStr = "";
                        for (String urlToken : mainMenuUrlTokens) {
                            if (urlToken.length() > 0) {
                                joinTokensStr += "/";
                            }
                            if (urlToken.equals(languageToken)) {
                                joinTokensStr += newLanguageToken;
                            } else {
                                joinTokensStr += urlToken;
                            }
                        }
                        mainMenuUrl = joinTokensStr;
                    }
                    // LoadResults reads itemName, mainMenuUrl and selectedLangCode, so those must
                    // be final before this call.
                    new LoadResults().execute();

                    listView = (ListView) findViewById(R.id.listView);
                    listView.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View v,
                                                int position, long arg3) {

                            processTitleSelect(v);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Shown until GetLanguages finishes; its onPostExecute dismisses this dialog.
        startProgressDialog(getString(R.string.loading));
        new GetLanguages().execute();

        acTextView = (ClearableAutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
        acTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int queryThreshold = 2;
                // Queries run at lengths 1, 2, 3, 5, 7 and so on. At 0 the remainder is -1 and at
                // 4, 6, 8 it is 1, so those lengths take the else branch and reset the screen to
                // its start state.
                if ((s.length() == queryThreshold) || ((s.length() - 1) % queryThreshold == 0)) {
                    queryTask = new QueryTask();
                    queryTask.execute(new String[]{s.toString()});
                } else {
                    if (listView != null) {
                        listView.setVisibility(View.GONE);
                    }
                    messageTextView.setText(R.string.homeMessage);
                    messageTextView.setVisibility(View.VISIBLE);
                    disclaimer.setVisibility(View.VISIBLE);
                    breadcrumbs.setVisibility(View.GONE);
                    itemName = null;
                    // Resetting itemName and menuName means a later language change will not
                    // reload a list, and the next pick starts a fresh breadcrumb.
                    menuName = "Selected".concat(breadcrumbDelimiter);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        // These views are looked up after the watcher is attached, and the watcher uses them, so
        // they must be assigned before the user's first keystroke.
        messageTextView = (TextView) findViewById(R.id.messageText);
        breadcrumbs = (TextView) findViewById(R.id.breadCrumbs);
        disclaimer = (TextView) findViewById(R.id.disclaimer);
        disclaimer.setText(Html.fromHtml(getString(R.string.disclaimer)));


        acTextView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
                // setText fires the text watcher, which may clear itemName and menuName when the
                // length is even and at least 4; itemName is assigned after that so the pick is
                // kept.
                acTextView.setText(item.get(ITEM_VAL));
                itemName = item.get(ITEM_ID);
                categoryList = new ArrayList();
                catMapList = new ArrayList<HashMap<String, String>>();
                if (itemName != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(acTextView.getWindowToken(), 0);
                    startProgressDialog(getString(R.string.loading));
                    new LoadResults().execute();
                    // menuName is null only before the watcher has ever reset it; either way the
                    // breadcrumb starts with "Selected > " followed by the chosen title.
                    if (menuName == null)
                        menuName = "Selected".concat(breadcrumbDelimiter);
                    menuName = menuName.concat(item.get(ITEM_VAL));

                    listView = (ListView) findViewById(R.id.listView);
                    listView.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View v,
                                                int position, long arg3) {

                            processTitleSelect(v);
                        }
                    });
                }
            }
        });
    }

    private void processTitleSelect(View v) {

        // subMenuType comes from the last LoadResults run, so the tap's meaning depends on the
        // list currently shown.
        if (subMenuType.equals("Movie")) {
            selectedDownloadUrl = ((TextView) v.findViewById(R.id.menu_url)).getText().toString();
            selectedDownloadName = ((TextView) v.findViewById(R.id.menu_name)).getText().toString();
            startProgressDialog(getString(R.string.downloading));
            downloadZip();

        } else {
            // Row text is the title followed by extra lines joined by the newline resource; this
            // branch expects at least two lines and puts the first two into the breadcrumb.
            String[] nameTokens = ((TextView) v.findViewById(R.id.menu_name)).getText().toString().split(getString(R.string.newline));
            menuName = menuName.concat(breadcrumbDelimiter).concat(nameTokens[0])
                    .concat(breadcrumbDelimiter).concat(nameTokens[1]);
            mainMenuUrl = ((TextView) v.findViewById(R.id.menu_url)).getText().toString();
            // Setting itemName to "Episodes" makes the next LoadResults fetch the tapped item's
            // sub-list from the new mainMenuUrl, and lets the spinner handler rewrite that URL's
            // language.
            itemName = "Episodes";
            startProgressDialog(getString(R.string.loading));
            new LoadResults().execute();
        }
    }

    private void startProgressDialog(String message) {
        // Each call makes a new dialog and overwrites pDialog, so a later dismiss closes only the
        // newest one.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(message);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    void downloadZip() {


        new Thread(new Runnable() {
            public void run() {

                // This runs off the UI thread because it fetches the archive and writes to disk.
                // downloadFile returns null when it fails, and then only the dialog is closed.
                final File file = downloadFile();
                if (file == null) {
                    pDialog.dismiss();
                    return;
                }
                String zipFileName = file.getAbsolutePath();
                // Extracted files are named after the search text, e.g. "Some Title" gives the
                // prefix "Some_Title_".
                String fileNamePrefix = acTextView.getText().toString().replace(" ", "_").concat("_");
                Decompress d = new Decompress(zipFileName, filePath, fileNamePrefix);

                // filePath was set inside downloadFile just above, so it is only valid once that
                // call has returned a file.
                ArrayList<String> fileNames = d.unzip();

                // Only the downloaded zip is removed; the extracted files stay in the Downloads
                // directory.
                file.delete();

                pDialog.dismiss();

                // Register the extracted subtitles with the system downloads list
                DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                Iterator iterator = fileNames.iterator();
                while (iterator.hasNext()) {
                    File outputFile = new File((String) iterator.next());
                    String name = outputFile.getName();
                    String path = outputFile.getAbsolutePath();
                    long size = outputFile.length();
                    // Arguments are title, description, media-scannable, MIME type, path, length
                    // and show-notification, so each file appears in the system download list with
                    // a notification.
                    mgr.addCompletedDownload(name,
                            name,
                            true,
                            "text/plain",
                            path,
                            size,
                            true);
                }
                // Runs after every extracted file is registered; displayDialog posts to the UI
                // thread, so it may be called from this worker thread.
                displayDialog(getString(R.string.dialogDownloadTitle),
                        Html.fromHtml(getString(R.string.dialogDownloadText).concat(filePath)));
            }
        }).start();

    }

    File downloadFile() {
        File file = null;
        try {
            OpenSubtitlesApp dta = (OpenSubtitlesApp) getApplication();
            // The whole archive is fetched into memory as a byte array and then streamed to disk
            // from that array.
            InputStream inputStream = new ByteArrayInputStream(dta.site.getFile(selectedDownloadUrl));
            File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            filePath = downloadDirectory.getPath().concat("/");
            String[] fileUriTokens = selectedDownloadUrl.split("/");
            String fileId = fileUriTokens[fileUriTokens.length - 1];
            // Example: a name whose first line is "My Movie" with URL ending "/12345" gives
            // "My_Movie_12345.zip"; every whitespace character becomes an underscore.
            String dest_file_name = selectedDownloadName.split(getString(R.string.newline))[0].replaceAll("\\s", "_").concat("_").concat(fileId).concat(".zip");
            fileName = selectedDownloadName.split(getString(R.string.newline))[0].replaceAll("\\s", "_");
            File target = new File(filePath, dest_file_name);
            String basePath = downloadDirectory.getCanonicalPath() + File.separator;
            // Compares canonical paths so a name that resolves outside the Downloads directory,
            // for instance through "..", is rejected before any file is opened.
            if (!target.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("Invalid file name: " + dest_file_name);
            }
            file = target;
            try (FileOutputStream fileOutput = new FileOutputStream(file)) {
                // A 1 MiB buffer is copied until read returns -1; the try-with-resources closes
                // the output stream on success or failure.
                byte[] buffer = new byte[1024 * 1024];
                int bufferLength = 0;
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
            }
        } catch (Exception e) {
            // Any failure is shown as a toast instead of being thrown. A partly written archive is
            // removed and null returned, as the caller tells failure from success by the file.
            if (file != null) {
                file.delete();
                file = null;
            }
            displayExceptionMessage(e.getMessage());
        }
        return file;
    }

    public void displayExceptionMessage(final String msg) {
        // Posts to the UI thread because the background task methods and the download thread call
        // this and a Toast needs the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SearchSubtitle.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds an alert with a black, padded TextView holding the message, so HTML from the string
     * resources shows formatted, with a single OK button that just closes it.
     */
    private void displayDialog(final String title, final Spanned message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SearchSubtitle.this);
                TextView myView = new TextView(getApplicationContext());
                myView.setTextColor(Color.BLACK);
                myView.setPadding(20, 0, 20, 0);
                myView.setText(message);
                myView.setTextSize(15);
                alertDialog.setTitle(title);
                alertDialog.setPositiveButton("OK", null);
                alertDialog.setView(myView);
                alertDialog.show();
            }
        });
    }

    private class GetLanguages extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {
            OpenSubtitlesApp dta = (OpenSubtitlesApp) getApplication();
            // An empty map is set first so that, if the call throws, onPostExecute still iterates
            // a valid empty map and leaves the spinner empty.
            languages = new HashMap<String, String>();
            try {

                languages = dta.site.getLanguages();
            } catch (Exception e) {
                displayExceptionMessage(e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(String status) {
            // Closes the loading dialog that onCreate opened before starting this task.
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                public void run() {
                    // Copying into a TreeMap sorts the language names alphabetically for the
                    // spinner.
                    Iterator it = new TreeMap(languages).entrySet().iterator();
                    ArrayList<SpinnerHelper> navSpinnerList = new ArrayList<>();
                    while (it.hasNext()) {
                        Map.Entry lang = (Map.Entry) it.next();
                        SpinnerHelper sHelper = new SpinnerHelper();
                        sHelper.setTitle(lang.getKey().toString());
                        navSpinnerList.add(sHelper);
                    }
                    CustomSpinnerAdapter spinnerAdapter = new CustomSpinnerAdapter();
                    spinnerAdapter.addItems(navSpinnerList);
                    int spinnerPosition = spinnerAdapter.getPosition(defaultLanguage);
                    spinner.setAdapter(spinnerAdapter);
                    // Setting the selection fires the spinner's onItemSelected, which sets
                    // selectedLangCode from languages; itemName is still null at startup, so no
                    // list is reloaded.
                    spinner.setSelection(spinnerPosition);
                    // Only read when the map has entries; with an empty map selectedLangCode keeps
                    // its earlier value.
                    if (languages.size() > 0) {
                        selectedLangCode = languages.get(defaultLanguage);
                    }
                }
            });
        }
    }

    private class SiteCheck extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {
            OpenSubtitlesApp dta = (OpenSubtitlesApp) getApplication();
            // Starts as "false", so an exception from the check is reported like a down site as
            // well as shown in a toast.
            String isSiteUp = "false";
            try {

                boolean isUp = dta.site.checkIfSiteUp();
                if (isUp) {
                    isSiteUp = "true";
                } else {
                    isSiteUp = "false";
                }
            } catch (Exception e) {
                displayExceptionMessage(e.getMessage());
            }
            return isSiteUp;
        }

        protected void onPostExecute(String status) {
            Log.i("STATUS CHECK : ", status);
            // Hides the search field so no queries can start, and puts the site-down text in the
            // message view.
            if (status.equals("false")) {
                acTextView.setVisibility(View.GONE);
                messageTextView.setText(R.string.siteDown);
            }
        }
    }

    private class QueryTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

        @Override
        protected List<HashMap<String, String>> doInBackground(String... query) {
            JsonParse jp = new JsonParse();
            List<SuggestGetSet> new_suggestions = new ArrayList<SuggestGetSet>();
            List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
            try {
                // On failure the exception is only printed, and an empty suggestion list is
                // returned, so the dropdown shows no rows.
                new_suggestions = jp.getParseJsonWCF(query[0], selectedLangCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (SuggestGetSet suggest : new_suggestions) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(ITEM_ID, suggest.getId());
                map.put(ITEM_VAL, suggest.getName());
                result.add(map);
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {

            String[] from = {ITEM_ID, ITEM_VAL};
            // A new adapter is set on each completed query, binding each suggestion's id and name
            // into the sugg_id and sugg_name views of the row layout.
            suggestadapter = new SimpleAdapter(getBaseContext(), result, R.layout.suggest_item, from, new int[]{R.id.sugg_id,
                    R.id.sugg_name});
            acTextView.setAdapter(suggestadapter);
            suggestadapter.notifyDataSetChanged();
        }
    }

    private class LoadResults extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {
            OpenSubtitlesApp dta = (OpenSubtitlesApp) getApplication();
            try {
                // The returned map is read through its first entry only: the key becomes
                // subMenuType and the value becomes categoryList.
                HashMap<String, List<ItemDetails>> resultMap = dta.site.getSubCategories(itemName, mainMenuUrl, selectedLangCode);
                subMenuType = resultMap.entrySet().iterator().next().getKey();
                categoryList.clear();
                categoryList = (ArrayList) resultMap.entrySet().iterator().next().getValue();
            } catch (Exception e) {
                displayExceptionMessage(e.getMessage());
            }
            // Each ItemDetails becomes one row whose name is built from the display title plus
            // optional lines for download count, type and number of CDs.
            if (categoryList != null) {
                catMapList.clear();
                for (int i = 0; i < categoryList.size(); i++) {
                    ItemDetails link = (ItemDetails) categoryList.get(i);
                    String url = link.getDownloadLink();
                    String downloads = link.getCount();
                    String downLoadText = "";
                    // Each extra field is added only when it is non-null and non-empty, each on
                    // its own line; e.g. count "12" and type "srt" give "Title", "Downloads - 12",
                    // "Type - srt".
                    if (downloads != null && downloads.length() > 0) {
                        downLoadText = getString(R.string.newline).concat("Downloads - " + downloads);
                    }
                    String type = link.getType();
                    String typeText = "";
                    if (type != null && type.length() > 0) {
                        typeText = getString(R.string.newline).concat("Type - " + type);
                    }
                    String cds = link.getNumOfCds();
                    String cdsText = "";
                    if (cds != null && cds.length() > 0) {
                        cdsText = getString(R.string.newline).concat("#CD - " + cds);
                    }
                    String titleName;
                    // A non-empty actual name takes priority over the plain name as the row title.
                    if (link.getActualName() != null && link.getActualName().length() > 0) {
                        titleName = link.getActualName();
                    } else {
                        titleName = link.getName();
                    }
                    String name = titleName.concat(downLoadText).concat(typeText).concat(cdsText);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(CAT_LINK, url);
                    map.put(CAT_NAME, name);
                    // The icon is stored as a drawable id in string form; SimpleAdapter treats
                    // such a value as an image resource id, so movie rows get the download icon
                    // and others the next-arrow icon.
                    if (subMenuType.equals("Movie")) {
                        map.put(CAT_IMAGE, Integer.toString(R.drawable.ic_download));
                    } else {
                        map.put(CAT_IMAGE, Integer.toString(R.drawable.ic_next));
                    }
                    catMapList.add(map);
                }
            }
            return null;
        }

        protected void onPostExecute(String file_url) {

            // Closes the dialog started by whichever handler launched this load: a suggestion
            // pick, a language change or a row tap.
            pDialog.dismiss();
            if (catMapList != null && catMapList.size() > 0) {
                breadcrumbs.setText(menuName);
                breadcrumbs.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                messageTextView.setVisibility(View.GONE);
                disclaimer.setVisibility(View.GONE);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The hidden menu_url view keeps each row's link so processTitleSelect can
                        // read it back from the tapped row's view.
                        ListAdapter adapter = new SimpleAdapter(SearchSubtitle.this,
                                catMapList, R.layout.list_item, new String[]{CAT_LINK, CAT_NAME, CAT_IMAGE, CAT_IMAGE},
                                new int[]{R.id.menu_url, R.id.menu_name, R.id.rowTypeImage});

                        listView.setAdapter(adapter);
                    }
                });
            } else {
                // With no rows the list and breadcrumb are hidden and the no-results message and
                // disclaimer are shown.
                listView.setVisibility(View.GONE);
                breadcrumbs.setVisibility(View.GONE);
                messageTextView.setText(R.string.noresults);
                messageTextView.setVisibility(View.VISIBLE);
                disclaimer.setVisibility(View.VISIBLE);
            }
        }
    }
}
