/*
 * Builds the whole user interface in code as a chain of menus that read and change the receiver
 * settings held by a RadioHarness. Each make method fills a MagicList with labels and matching
 * Runnables, and MagicList.start shows it and sets the back action. A chosen item reads the config
 * with getConfig, changes one field, passes it back with setConfig, calls start or restart, and
 * then rebuilds a menu so its labels show the new values. The fields radio, actOnBack and
 * editedFreq are shared by all menus. On the lifecycle side, server, frequency and mode survive
 * through the saved-state Bundle, onResume fills in a default server only while none is set, and
 * onPause stops the radio.
 */
package net.norlanix.kiwi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Top level activity in Kiwi's menu-driven user interface.
 * Broadly, the interface is composed of:
 * <br>- a ListView of common or important actions
 * <br>- a Runnable actOnBack that is invoked when the user hits the (return) button
 */
public class MainActivity extends Activity {

    /**
     * Created in onCreate before any menu is built; every menu action and lifecycle method after
     * that uses it without a null check.
     */
    private RadioHarness radio = null;
    /**
     * The activity itself, kept as a field so the anonymous listeners and MagicList can build
     * views without writing MainActivity.this.
     */
    private final Context context = this;
    private Logger log = LoggerFactory.getLogger(MainActivity.class);
    /**
     * Run by onBackPressed; it is set by MagicList.start, by makeShowServerParams and by the
     * typed-frequency item, and when null the back button closes the activity.
     */
    private Runnable actOnBack = null;

    // last frequency typed by the user, in Hz
    private long editedFreq = 0;
        
    /**
     * Width and height match the parent with weight 1, so the frequency edit box takes up whatever
     * vertical space the title and button leave.
     */
    private final LinearLayout.LayoutParams fillingWidgetParams = new LinearLayout.LayoutParams
        (
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        );

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        radio = new RadioHarness();

        // The radio is started here only when the activity is rebuilt from saved state; on a fresh
        // launch nothing starts until the user picks a setting. Gain 1000, rate 12000 and
        // compression on are fixed here because onSaveInstanceState stores only server, frequency
        // and mode.
        if (savedInstanceState != null) {
            String server = savedInstanceState.getString("server", "");
            long frequency = savedInstanceState.getLong("frequency", 5000000l);
            RadioHarness.Mode mode = RadioHarness.Mode.unpickle(savedInstanceState.getString("mode", ""));
            radio.setConfig(new RadioHarness.Config(server, frequency, mode, 1000, 12000, true));
            radio.start();
        }
            
        // Every launch, including a restore, opens on the main menu rather than on the screen that
        // was showing before.
        makeMainMenu().start();
    }
    
    /**
     * Delegates to whatever screen was shown last; the main menu sets actOnBack to null, so
     * pressing back there finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (actOnBack != null)
            {
                actOnBack.run();
            }
        else
            {
                finish();
            }
    }
    
    /**
     * Builds the top screen: a 2×4 grid of step buttons and a receiver info line sit above four
     * items that lead to the frequency, mode, server and geek menus.
     */
    MagicList makeMainMenu() {
        GridLayout grid = new GridLayout(context);
        grid.setRowCount(2);
        grid.setColumnCount(4);
        // The first pass fills the top row with + buttons and the second pass fills the bottom row
        // with - buttons, because the grid has four columns and each pass adds four buttons.
        for (final boolean neg : new boolean[] {false, true}) {
            final char sign = neg ? '-' : '+';
            for (int o : new int[] {100000, 10000, 1000, 100}) {
                final int offset = o;
                Button btn = new Button(context);
                // Labels are in kHz while offsets are in Hz: 100 shows as "+0.1" through %.1f, and
                // 10000 shows as "+10" through integer division by 1000.
                if (o < 1000) {
                    btn.setText(String.format("%c%.1f", sign, offset/1e3));
                } else {
                    btn.setText(String.format("%c%d", sign, offset/1000));
                }
                btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RadioHarness.Config cfg = radio.getConfig();
                            // For example, "-10" at 7034000 Hz sets 7024000 Hz; the value is
                            // changed in place on the config and then handed back through
                            // setConfig.
                            cfg.frequency += neg ? -offset : offset;
                            radio.setConfig(cfg);
                            radio.restart();
                            // The menu is rebuilt so the "Freq:" label shows the new value.
                            makeMainMenu().start();
                        }
                    }
                );                 
                grid.addView(btn);
            }
        }
        // The text stays empty when the radio has no server values yet or when parsing throws; it
        // shows "?" for both lines when load_cfg is absent.
        TextView info = new TextView(context);
        if (radio != null) {
            Map<String, String> sv = radio.serverValues;
            if (sv != null) {
                String rx_name = "?", rx_location = "?";
                // load_cfg is URL-decoded once to get JSON text, and then each of the two fields
                // is decoded again on its own; a missing key makes obj.get throw, which lands in
                // the catch below.
                try {
                    String load_cfg = sv.get("load_cfg");
                    if (load_cfg != null) {
                        load_cfg = URLDecoder.decode(load_cfg);
                        JSONObject obj = new JSONObject(load_cfg);
                        rx_name = URLDecoder.decode("" + obj.get("rx_name"));
                        rx_location = URLDecoder.decode("" + obj.get("rx_location"));
                    }
                    info.setText(rx_name + "\n" + rx_location);
                } catch (Exception ex) {
                    log.error("TextView info: exception=" + ex);
                }
            }
        }
        // The grid and info line are passed as prefixes, so MagicList.start places them between
        // the title and the list.
        MagicList menu = new MagicList(info, grid);
        menu.add
            (
                    String.format(Locale.ROOT, "Freq: %.3f kHz", radio.getConfig().frequency / 1e3),
                new Runnable()
                {
                    @Override
                    public void run()
                      {
                        makeFrequencyMenu().start();
                      } /*run*/
                } /*Runnable*/
            );
        menu.add
            (
                String.format(Locale.ROOT, "Mode: %s", radio.getConfig().mode.toString()),
                new Runnable()
                {
                    @Override
                    public void run()
                      {
                        makeModeMenu().start();
                      } /*run*/
                } /*Runnable*/
            );
        menu.add
            (
                String.format(Locale.ROOT, "Server: %s", radio.getConfig().server),
                new Runnable()
                {
                    @Override
                    public void run()
                      {
                        makeServerMenu().start();
                      } /*run*/
                } /*Runnable*/
            );
        menu.add
            (
                String.format(Locale.ROOT, "Geek Menu"),
                new Runnable()
                {
                    @Override
                    public void run()
                      {
                          makeGeekMenu().start();
                      } /*run*/
                } /*Runnable*/
            );
        // A null back action makes onBackPressed call finish from this screen.
        menu.setOnBack(null);
        return menu;
    }

    /**
     * Offers on or off, saves the choice into the config, restarts the radio with start, and
     * returns to the geek menu.
     */
    MagicList makeCompressMenu() {
        MagicList menu = new MagicList();
        menu.add
            (
                String.format(Locale.ROOT, "Compression: On", radio.getConfig().compress),
                new Runnable()
                {
                    @Override
                    public void run()
                      {
                          RadioHarness.Config cfg = radio.getConfig();
                          cfg.compress = true;
                          radio.setConfig(cfg);
                          radio.start();
                          makeGeekMenu().start();
                      } /*run*/
                } /*Runnable*/
            );
        menu.add
            (
                String.format(Locale.ROOT, "Compression: off", radio.getConfig().compress),
                new Runnable()
                {
                    @Override
                    public void run()
                      {
                          RadioHarness.Config cfg = radio.getConfig();
                          cfg.compress = false;
                          radio.setConfig(cfg);
                          radio.start();
                          makeGeekMenu().start();
                      } /*run*/
                } /*Runnable*/
            );
        menu.backGeek();
        return menu;
    }
    
    /**
     * Shows the compression, rate and gain settings, and offers the raw server parameters only
     * once the radio has received server values.
     */
    MagicList makeGeekMenu() {
        MagicList menu = new MagicList();
        menu.add
            (
                String.format(Locale.ROOT, "Compression: %s", radio.getConfig().compress ? "On" : "Off"),
                new Runnable()
                {
                    @Override
                    public void run()
                      {
                          makeCompressMenu().start();
                      } /*run*/
                } /*Runnable*/
            );
        menu.add
            (
                String.format(Locale.ROOT, "Rate: %s", radio.getConfig().rate),
                new Runnable()
                {
                    @Override
                    public void run()
                      {
                          makeRateMenu().start();
                      } /*run*/
                } /*Runnable*/
            );
        // Gain is stored as thousandths, so 1000 shows as "× 1.00" and 1995 as "× 2.00".
        menu.add
            (
                String.format(Locale.ROOT, "AF Gain: \u00d7 %.2f", radio.getConfig().gain / 1e3),
                new Runnable()
                {
                    @Override
                    public void run()
                      {
                          makeGainMenu().start();
                      } /*run*/
                } /*Runnable*/
            );
        if (radio != null) {
            Map<String, String> sv = radio.serverValues;
            if (sv != null) {
                menu.add("View server params", new Runnable() {
                        @Override
                        public void run() {
                            // This screen is a plain ListView rather than a MagicList, so
                            // makeShowServerParams sets its own back action.
                            setContentView(makeShowServerParams());
                        }
                    });
            }
        }
        return menu;
    }
    
    /**
     * Lists every server value as "key = value", with the keys sorted, and expands load_cfg into
     * one line per JSON field.
     */
    View makeShowServerParams() {
        ArrayList<String> labels = new ArrayList<>();
        Map<String, String> serverValues = null;
        if (radio != null) {
            serverValues = radio.serverValues;
        }
        if (serverValues != null) {
            ArrayList<String> keys = new ArrayList<String>();
            for (String key : serverValues.keySet()) {
                keys.add(key);
            }
            // Only the top-level keys are sorted; fields inside load_cfg appear in the order the
            // JSON object's iterator gives them.
            Collections.sort(keys);
            for (String key : keys) {
                if (key.equals("load_cfg")) {
                    String load_cfg = serverValues.get(key);
                    try {
                        String load_cfg1 = URLDecoder.decode(load_cfg);
                        JSONObject obj = new JSONObject(load_cfg1);
                        Iterator<String> it = obj.keys();
                        while (it.hasNext()) {
                            String jkey = it.next();
                            Object nested = obj.get(jkey);
                            // Only a value of class JSONObject is flattened, one level deep, into
                            // "load_cfg.outer.inner = value"; any other value, arrays included, is
                            // URL-decoded from its string form into a single line.
                            if (nested.getClass().equals(JSONObject.class)) {
                                JSONObject obj2 = (JSONObject)nested;
                                Iterator<String> it2 = obj2.keys();
                                while (it2.hasNext()) {
                                    String jkey2 = it2.next();
                                    Object nestedValue = obj2.get(jkey2);
                                    labels.add("load_cfg." + jkey + "." + jkey2 + " = " + nestedValue.toString());
                                }
                            } else {
                                labels.add("load_cfg." + jkey + " = " + URLDecoder.decode(nested.toString()));
                            }
                        }
                    } catch (JSONException | IllegalArgumentException ex) {
                        // On a parse or decoding error, the load_cfg lines not yet added are
                        // skipped, while the other keys are still listed.
                        log.error("load_cfg: " + ex);
                    }
                } else {
                    labels.add(key + " = " + serverValues.get(key));
                }
            }
        }
        // Set before returning, because setContentView on this view does not go through
        // MagicList.start.
        actOnBack = new Runnable()
        {
            @Override
            public void run()
              {
                  makeGeekMenu().start();
              } /*run*/
        } /*Runnable*/;
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter(context, R.layout.list_item, labels));
        return listView;
    } // makeShowServerParams

    /**
     * Four output rates; 12000 is labelled "Best" and the rest "Crude Resample", and each choice
     * saves the rate, starts the radio and returns to the geek menu.
     */
    MagicList makeRateMenu() {
        MagicList menu = new MagicList();
        for (int rateOption : new int[] {8000, 12000, 24000, 48000}) {
            final int rate = rateOption;
            String label;
            if (rate == 12000) {
                label = "Best: " + rate;
            } else {
                label = "Crude Resample: " + rate;
            }
            menu.add
                (
                    label,
                    new Runnable()
                    {
                        @Override
                        public void run()
                          {
                              RadioHarness.Config cfg = radio.getConfig();
                              cfg.rate = rate;
                              radio.setConfig(cfg);
                              radio.start();
                              makeGeekMenu().start();
                          } /*run*/
                    } /*Runnable*/
                );
        }
        menu.backGeek();
        return menu;
    }
    
    /**
     * Offers 16 steps from -5 to +10 dB, each turned into a linear factor stored in thousandths.
     */
    MagicList makeGainMenu() {
        MagicList menu = new MagicList();
        for (int db = -5; db <= 10; db++) {
            // For example, db = 3 gives 10^0.3 ≈ 1.995, which is stored as 1995 and labelled "AF
            // Gain: 3 db (× 2.00)", while db = -5 gives 316.
            double g = Math.pow(10., db/10.);
            final int gain = (int) (1000. * g);
            String label = String.format("AF Gain: %d db (× %.2f)", db, g);
            menu.add
                (
                    label,
                    new Runnable()
                    {
                        @Override
                        public void run()
                          {
                              RadioHarness.Config cfg = radio.getConfig();
                              cfg.gain = gain;
                              radio.setConfig(cfg);
                              radio.start();
                              makeGeekMenu().start();
                          } /*run*/
                    } /*Runnable*/
                );
        }
        menu.backGeek();
        return menu;
    }

    /**
     * Lists a "(none)" item and then each predefined server; each choice saves the server, starts
     * the radio and returns to the main menu.
     */
    MagicList makeServerMenu() {
        MagicList menu = new MagicList();
        menu.add
            (
                "(none)",
                new Runnable()
                {
                    @Override
                    public void run()
                      {
                          RadioHarness.Config cfg = radio.getConfig();
                          // An empty server does not last across a resume, because onResume puts
                          // the default server back in that case.
                          cfg.server = "";
                          radio.setConfig(cfg);
                          radio.start();
                          makeMainMenu().start();
                      } /*run*/
                } /*Runnable*/
            );
        for (String entry : Predefined.Servers) {
            final String server = entry;
            menu.add
                (
                    server,
                    new Runnable()
                    {
                        @Override
                        public void run()
                          {
                              RadioHarness.Config cfg = radio.getConfig();
                              cfg.server = server;
                              radio.setConfig(cfg);
                              radio.start();
                              makeMainMenu().start();
                          } /*run*/
                    } /*Runnable*/
                );
        }
        return menu;
    }
    
    /**
     * The first item opens free text entry; the others set a preset frequency, with the label
     * showing Hz as kHz, for example 7034000 shown as "7034.000".
     */
    MagicList makeFrequencyMenu() {
        MagicList menu = new MagicList();
        menu.add
            (
                "-> Type your own frequency <-",
                new Runnable()
                 {
                     @Override
                     public void run()
                       {
                           View view = makeEnterFreqView();
                           // Set after the view is built and before it is shown, so back from the
                           // entry screen goes to the main menu.
                           actOnBack = new Runnable()
                           {
                               @Override
                               public void run()
                                 {
                                     makeMainMenu().start();
                                 } /*run*/
                           } /*Runnable*/;
                           MainActivity.this.setContentView(view);
                       } /*run*/
                 } /*Runnable*/
            );
        for (long option : Predefined.Frequencies) {
            final long frequency = option;
            menu.add
                (
                    String.format(Locale.ROOT, "%.3f", frequency / 1e3),
                    new Runnable()
                    {
                        @Override
                        public void run()
                          {
                              RadioHarness.Config cfg = radio.getConfig();
                              cfg.frequency = frequency;
                              radio.setConfig(cfg);
                              // A preset or mode change calls restart, while the geek, server and
                              // typed-frequency changes call start.
                              radio.restart();
                              makeMainMenu().start();
                          } /*run*/
                    } /*Runnable*/
                );
        }
        return menu;
    }
    
    /**
     * One item per Mode value, labelled with its toString, which restarts the radio in that mode.
     */
    MagicList makeModeMenu() {
        MagicList menu = new MagicList();
        for (RadioHarness.Mode option : RadioHarness.Mode.values()) {
            final RadioHarness.Mode mode = option;
            menu.add
                (
                    option.toString(),
                    new Runnable()
                    {
                        @Override
                        public void run()
                          {
                              RadioHarness.Config cfg = radio.getConfig();
                              cfg.mode = mode;
                              radio.setConfig(cfg);
                              radio.restart();
                              makeMainMenu().start();
                          } /*run*/
                    } /*Runnable*/
                );
        }
        return menu;
    }

    /**
     * The edit box opens with the last typed value, which is "0.000" before anything has been
     * typed, and the Save button applies it to the radio.
     */
    View makeEnterFreqView() {
        final EditText ed = new EditText(context);
        ed.setText(String.format(Locale.ROOT, "%.3f", editedFreq / 1e3));
        ed.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ed.setLayoutParams(fillingWidgetParams);
        ed.setBackgroundColor(Color.LTGRAY);
        ed.setGravity(Gravity.TOP);
        Button btn = new Button(this);
        btn.setText("Save");
        btn.setOnClickListener
            (
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                      {
                          String text = ed.getText().toString();
                          try {
                             double kHz = Double.parseDouble(text);
                             // The value is rounded to the nearest Hz by adding 0.5 before
                             // truncating: "7034.5" gives 7034500.5, which becomes 7034500.
                             editedFreq = (long) (1e3 * kHz + 0.5);
                          } catch (NumberFormatException ex) {
                              log.error("NumberFormatException: " + ex);
                          }
                          // This runs even after a parse failure, so unreadable text applies the
                          // previous editedFreq.
                          RadioHarness.Config cfg = radio.getConfig();
                          cfg.frequency = editedFreq;
                          radio.setConfig(cfg);
                          radio.start();
                          makeMainMenu().start();
                      }
                } /*OnClickListener*/
            );
        TextView textView = new TextView(context);
        textView.setText("Enter frequency in kHz.");
        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.addView(textView);
        linear.addView(btn);
        // The edit box is added last so its weight-1 layout fills the rest of the screen below the
        // label and button.
        linear.addView(ed);
        return linear;
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.info("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        log.info("onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.info("onResume");
        // The default server only while none is set, so a restored or chosen config stays.
        if (radio.getConfig().server.equals("")) {
            radio.setConfig(new RadioHarness.Config("radio.example", 5000000l, RadioHarness.Mode.AM, 1000, 12000, true));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        log.info("onPause");
        // The radio is stopped each time the activity leaves the foreground, and nothing in
        // onResume starts it again.
        radio.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.info("onDestroy");
    }
    
    /**
     * Whichever menu was showing, the screen returns to the main menu.
     */
    @Override 
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // rotated, etc, do any update here
      makeMainMenu().start();
    }
    
    /**
     * Saves only the three values that onCreate reads back, under the same keys; gain, rate and
     * compression are not kept.
     */
    @Override
    public void onSaveInstanceState
        (
            @NonNull Bundle outState
        ) {
        super.onSaveInstanceState(outState);
        outState.putString("server", radio.getConfig().server);
        outState.putLong("frequency", radio.getConfig().frequency);
        outState.putString("mode", radio.getConfig().mode.pickle());
    }

    /**
     * A menu screen: labels and actions are parallel lists, so the item at position i runs
     * actions[i], and start turns the lists into the visible screen.
     */
    class MagicList {

        private ArrayList<String> labels = new ArrayList<>();
        private ArrayList<Runnable> actions = new ArrayList<>();

        /**
         * Defaults to returning to the main menu, which covers the server, frequency and mode
         * menus since they never replace it.
         */
        private Runnable backAction = new Runnable() {
            @Override
            public void run() {
                makeMainMenu().start();
            }
        };
        
        /**
         * Views placed above the list in the order given; with no arguments this is an empty
         * array, so start adds nothing.
         */
        private View[] prefixes;

        public MagicList(View... prefixes) {
            this.prefixes = prefixes;
        }
        
        public void add(String label, Runnable action) {
            labels.add(label);
            actions.add(action);
        }

        /**
         * Passing null makes back finish the activity, as the main menu does.
         */
        public void setOnBack(Runnable r) {
            backAction = r;
        }

        /**
         * Used by the submenus of the geek menu so that back returns there instead of to the main
         * menu.
         */
        public void backGeek() {
            backAction = new Runnable()
              {
                  @Override
                  public void run() {
                      makeGeekMenu().start();
                  } /*run*/
              } /*Runnable*/;
        }
      
        /**
         * Builds a new title, list and layout on each call, sets actOnBack to this menu's back
         * action, and replaces the activity's content view.
         */
        void start() {
            TextView title = new TextView(context);
            title.setText("Ham Listen for KiwiSDR");
            title.setGravity(Gravity.CENTER_HORIZONTAL);

            ListView listView = new ListView(context);
            listView.setAdapter(new ArrayAdapter(context, R.layout.list_item, labels));
            listView.setLayoutParams(new LinearLayout.LayoutParams
                (
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1.0f
                ));
            listView.setTextFilterEnabled(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The Toast echoes the chosen label before its action runs, and that
                        // action usually replaces this screen.
                        Toast.makeText(context, labels.get(position), Toast.LENGTH_SHORT).show();
                        actions.get(position).run();
                    }
                });
    
            LinearLayout linear = new LinearLayout(context);
            linear.setOrientation(LinearLayout.VERTICAL);
            linear.addView(title);
            for (View p : prefixes) {
                linear.addView(p);
            }
            linear.addView(listView);
            
            actOnBack = backAction;
        
            MainActivity.this.setContentView(linear);
        }
    }
}
