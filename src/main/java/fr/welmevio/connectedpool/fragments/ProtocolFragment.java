/*
 * Shows the water-treatment state of the current connected pool and lets the user act on it.
 * updateUI reads the inherited connectedPool and picks one of five screens: analysis in progress,
 * protocol paused until a date, active protocol step, water issue, or everything fine. Each screen
 * sets an HTML title in a WebView, shows or hides the abort and done buttons, and refreshes a
 * one-section list of answer buttons built from the step's possible responses. Each user action
 * sends a JSON body holding the pool id to a Networking call, re-fetches the pool status on
 * success, then clears the busy state and calls updateUI again. Views are bound in onCreateView
 * and the adapter is created in onActivityCreated, both before onResume first calls updateUI.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.util.Calendar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the pool's correction protocol. It relies on connectedPool, mActivity, showBusy and
 * isResumed, which come from WFBLFragment rather than being declared here.
 */
public class ProtocolFragment extends WFBLFragment {

    /**
     * Shared single instance handed out by getInstance; it is created lazily and then reused for
     * the life of the process.
     */
    private static ProtocolFragment instance = null;

    /**
     * Creates the fragment on the first call and returns that same object on every later call, so
     * callers never hold two of these screens.
     */
    public static ProtocolFragment getInstance() {
        if (instance == null) {
            instance = new ProtocolFragment();
        }

        return instance;
    }

    private WebView titleWebView;
    private TextView abortButton;
    private Button doneButton;
    private View appBarBackground;
    private CurvesView curvesView;
    private RecyclerView recyclerView;
    /**
     * Created in onActivityCreated; updateUI checks it for null because it can run before the
     * adapter exists.
     */
    private AnswersRecyclerViewAdapter recyclerViewAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.protocol_fragment, container, false);

        titleWebView = view.findViewById(R.id.titleWebView);
        // A transparent WebView background lets the app bar background and curves show through
        // behind the HTML title.
        titleWebView.setBackgroundColor(Color.TRANSPARENT);

        abortButton = view.findViewById(R.id.abort_button);
        doneButton = view.findViewById(R.id.done_button);

        recyclerView = view.findViewById(R.id.recyclerView);

        curvesView = view.findViewById(R.id.blueCurves);

        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        appBarBackground = view.findViewById(R.id.appBarBackground);

        return view;
    }

    /**
     * Wires the buttons, enlarges the app bar background, and installs the answers adapter. This
     * runs after onCreateView, so every view field used here is already bound.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAbort(v);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDone(v);
            }
        });

        // Adding the status bar height lets the coloured app bar background reach up under the
        // status bar instead of stopping below it.
        ViewGroup.LayoutParams params = appBarBackground.getLayoutParams();
        params.height += Utilitaires.getStatusBarHeight(mActivity);
        appBarBackground.setLayoutParams(params);

        // The adapter reads connectedPool through this fragment each time it counts or binds rows,
        // so it needs no data of its own.
        recyclerViewAdapter = new AnswersRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
    }

    /**
     * Refreshes the screen each time the fragment comes back to the foreground, so a state that
     * changed while it was hidden is shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateUI();
    }

    /**
     * The done button is visible in two cases: an active protocol step with no listed responses
     * (labelled OK), and a water issue (labelled problem solved). Only the pool id is sent, and
     * answerToProtocol picks the endpoint from the current state.
     */
    private void onClickDone(View view) {
        if (connectedPool != null) {
            showBusy(true);
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", connectedPool.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            answerToProtocol(obj);
        }
    }

    /**
     * Sends a user answer and refreshes the screen in two chained requests. First the answer
     * endpoint runs; only if it succeeds is the pool status re-fetched, and only after that
     * succeeds are the busy state cleared and updateUI called. A failure at either stage shows the
     * no-internet popup instead. obj must already hold "id", plus "humanResponseToQuestion" when
     * the answer came from a response button.
     */
    private void answerToProtocol(JSONObject obj) {
        showBusy(true);

        // With a protocol running the body advances it to its next step; without one the same body
        // clears the reported water issue.
        if (connectedPool.getWaterChemistryCorrectionProtocol() != null) {
            Networking.executeNextWaterChemistryCorrectionProtocolStep(obj,
                    new Runnable() {
                        @Override
                        public void run() {
                            Networking.getConnectedPoolStatus(connectedPool,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showBusy(false);
                                            updateUI();
                                        }
                                    },
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                        }
                                    }
                            );
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                        }
                    }
            );
        } else {
            // Reached from the problem solved button, when the pool has a water state but no
            // protocol.
            Networking.resetWaterState(obj,
                    new Runnable() {
                        @Override
                        public void run() {
                            Networking.getConnectedPoolStatus(connectedPool,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showBusy(false);
                                            updateUI();
                                        }
                                    },
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                        }
                                    }
                            );
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                        }
                    }
            );
        }
    }

    /**
     * The abort button has two roles, matching how updateUI labels it: with no delay date it is a
     * cancel button that opens the choice dialog, and with a delay date it reads resume analysis
     * and restarts the paused protocol at once.
     */
    private void onClickAbort(View view) {
        if (connectedPool != null) {
            // An empty delay date means the protocol is not postponed, so the user is asked
            // whether to cancel it or pause it.
            if (connectedPool.getProtocolDelayDate().isEmpty()) {
                showAbortPopup();
            } else {
                showBusy(true);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("id", connectedPool.getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Ends the pause. The success chain is the same as in answerToProtocol: re-fetch
                // status, then clear busy and redraw.
                Networking.restartWaterChemistryCorrectionProtocolTriggering(obj,
                        new Runnable() {
                            @Override
                            public void run() {
                                Networking.getConnectedPoolStatus(connectedPool,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showBusy(false);
                                                updateUI();
                                            }
                                        },
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                            }
                                        }
                                );
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        }
                );
            }
        }
    }

    /**
     * Asks the user to cancel the protocol now or pause it for one day, two days, one week or two
     * weeks. The chosen index is kept on the dialog's list view and read back when OK is pressed.
     */
    private void showAbortPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.cancel);
        // Index order matters: 0 is immediate cancellation and 1 to 4 are the pause lengths that
        // the switch further down turns into a date. The quantity arguments pick the singular or
        // plural form, for example 2 gives the plural days text.
        String[] choices = new String[]{
                getString(R.string.cancelImmediately),
                getString(R.string.suspend) + " " + getResources().getQuantityString(R.plurals.xDays, 1, 1),
                getString(R.string.suspend) + " " + getResources().getQuantityString(R.plurals.xDays, 2, 2),
                getString(R.string.suspend) + " " + getResources().getQuantityString(R.plurals.xWeeks, 1, 1),
                getString(R.string.suspend) + " " + getResources().getQuantityString(R.plurals.xWeeks, 2, 2)
        };
        // No item starts checked (-1). Tapping an item stores its index and enables OK, so OK can
        // only be pressed once a choice exists.
        builder.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog d = (AlertDialog) dialog;
                // The list view tag is the only place the selection is kept between this listener
                // and the OK handler.
                d.getListView().setTag(Integer.valueOf(which));
                d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Reads the stored index back. Index 0 cancels the protocol outright; every other index
        // sends a date for when triggering may resume.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog d = (AlertDialog) dialog;
                // The tag is null when nothing was chosen, and then OK does nothing.
                Integer choice = (Integer) d.getListView().getTag();
                if (choice != null) {
                    showBusy(true);
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("id", connectedPool.getId());
                        // Immediate cancellation sends only the id, then re-fetches status as the
                        // other actions do.
                        if (choice == 0) {
                            Networking.cancelCurrentWaterChemistryCorrectionProtocol(obj,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Networking.getConnectedPoolStatus(connectedPool,
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showBusy(false);
                                                            updateUI();
                                                        }
                                                    },
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                                        }
                                                    }
                                            );
                                        }
                                    },
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                        }
                                    }
                            );
                        } else {
                            // The resume date is counted from the phone's current time. For
                            // example, choice 3 adds one week, so tapping it on the 10th of a
                            // month sends the 17th at the same time of day, formatted by
                            // WFBLUtils.getTimeRepresentation.
                            Calendar calendar = Calendar.getInstance();
                            switch (choice) {
                                case 0:
                                    obj.put("date", JSONObject.NULL);
                                    break;
                                case 1:
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                    obj.put("date", WFBLUtils.getTimeRepresentation(calendar.getTimeInMillis()));
                                    break;
                                case 2:
                                    calendar.add(Calendar.DAY_OF_YEAR, 2);
                                    obj.put("date", WFBLUtils.getTimeRepresentation(calendar.getTimeInMillis()));
                                    break;
                                case 3:
                                    calendar.add(Calendar.WEEK_OF_YEAR, 1);
                                    obj.put("date", WFBLUtils.getTimeRepresentation(calendar.getTimeInMillis()));
                                    break;
                                case 4:
                                    calendar.add(Calendar.WEEK_OF_YEAR, 2);
                                    obj.put("date", WFBLUtils.getTimeRepresentation(calendar.getTimeInMillis()));
                                    break;
                            }
                            // Sends the id and date to pause triggering; after the status is
                            // re-fetched the pool reports a delay date, so updateUI shows the
                            // paused screen.
                            Networking.preventWaterChemistryCorrectionProtocolTriggering(obj,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Networking.getConnectedPoolStatus(connectedPool,
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showBusy(false);
                                                            updateUI();
                                                        }
                                                    },
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                                        }
                                                    }
                                            );
                                        }
                                    },
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                        }
                                    }
                            );
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Back and outside taps cannot close the dialog; the user has to press cancel or OK.
        builder.setCancelable(false);

        final AlertDialog dialog = builder.show();

        // AlertDialog creates its buttons only when shown, so OK can be disabled only after show()
        // has returned.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        // Covers selection made by keyboard or trackpad, where the item click listener above is
        // not called; any real position enables OK.
        dialog.getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                Button yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if(i == -1){
                    yesButton.setEnabled(false);
                }else{
                    yesButton.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Button colours are set after show() for the same reason as above: the buttons do not
        // exist before it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
    }

    /**
     * Rebuilds the whole screen from connectedPool. States are checked in priority order: no data
     * yet, postponed, protocol running, water issue, and otherwise fine. Nothing happens when no
     * pool is set.
     */
    @Override
    public void updateUI() {
        if (connectedPool != null) {

            // Makes the answers list count its rows again from the same protocol JSON read below,
            // so buttons and title stay in step.
            if (recyclerViewAdapter != null) {
                recyclerViewAdapter.update();
            }

            // Any countdown from an earlier call is stopped first, so at most one timer updates
            // the title and a timer never outlives the step it belongs to.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            // While the pool has no analysis data neither action applies, so both buttons are
            // hidden.
            if (!connectedPool.isDataAvailable()) {
                setTitle(getString(R.string.analysisInProgress));
                abortButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            } else {
                // A non-empty delay date wins over a running protocol: the screen shows when
                // analysis resumes, and the abort button becomes the resume button.
                if (!connectedPool.getProtocolDelayDate().isEmpty()) { // Protocol postponed
                    abortButton.setText(getString(R.string.resumeAnalysis));
                    abortButton.setVisibility(View.VISIBLE);
                    // The delay date string is turned into milliseconds and then into a readable
                    // date. The title is rendered as HTML, where the newline does not start a new
                    // line.
                    setTitle(getString(R.string.analysisPausedUntil) + "\n" + WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(connectedPool.getProtocolDelayDate())));
                    doneButton.setVisibility(View.GONE);
                } else if (connectedPool.getWaterChemistryCorrectionProtocol() != null) { // Protocol
                    abortButton.setText(getString(R.string.cancel));
                    abortButton.setVisibility(View.VISIBLE);

                    // The step's question text is the title; its possible responses drive both the
                    // buttons here and the rows of the answers list.
                    JSONObject actionMessage = connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage");
                    if (actionMessage != null) {
                        setTitle(actionMessage.optString("value"));

                        // Responses are looked for in this order: an array under
                        // "possibleResponses", then an array under "possibleResponsesV2", then an
                        // object under "possibleResponses". ButtonsSection uses the same order, so
                        // the title and buttons describe the same list.
                        JSONArray possibleResponses = actionMessage.optJSONArray("possibleResponses");
                        if (possibleResponses == null) {
                            possibleResponses = actionMessage.optJSONArray("possibleResponsesV2");
                        }
                        // Array responses each become a list button, so the generic done button is
                        // hidden.
                        if (possibleResponses != null) { // Responses given as an array
                            doneButton.setVisibility(View.GONE);

                            // A response of type "cancel" opens the same abort dialog from the
                            // list, so the separate abort button would be a duplicate and is
                            // hidden. For example, responses of types "answer" and "cancel" leave
                            // only the two list buttons.
                            for (int i = 0; i < possibleResponses.length(); ++i) {
                                JSONObject possibleResponse = possibleResponses.optJSONObject(i);
                                if (possibleResponse != null) {
                                    if (possibleResponse.optString("type").equals("cancel")) {
                                        abortButton.setVisibility(View.GONE);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // In object form each key is a response id and each value its label.
                            JSONObject possibleResponses2 = actionMessage.optJSONObject("possibleResponses");
                            if (possibleResponses2 != null) { // Responses given as an object
                                doneButton.setVisibility(View.GONE);

                                // For these three step ids a "no" key means cancelling the
                                // protocol (the list button opens the abort dialog), so the abort
                                // button is hidden when such a key exists. For any other step id
                                // the abort button stays.
                                String stepIndex = connectedPool.getWaterChemistryCorrectionProtocol().optString("stepIndex");
                                JSONArray names = possibleResponses2.names();
                                if (!stepIndex.isEmpty() &&
                                        (stepIndex.equals("#ask_user_if_correction_protocol_to_reduce_ph_should_be_done") ||
                                                stepIndex.equals("#ask_user_if_correction_protocol_to_increase_ph_should_be_done") ||
                                                stepIndex.equals("#ask_user_if_correction_should_be_done"))) { // "No" means "cancel protocol"
                                    for (int i = 0; i < names.length(); ++i) {
                                        if (names.optString(i).equals("no")) {
                                            abortButton.setVisibility(View.GONE);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // A question with no responses in any of the three forms is
                                // acknowledged with a plain OK that calls onClickDone.
                                doneButton.setVisibility(View.VISIBLE);
                                doneButton.setText(getString(R.string.ok));
                            }
                        }
                    } else { // No action message: waiting for the next step
                        // With no question the protocol is waiting: "date" is when the step
                        // started and "stepDelay" its length in hours. Either one missing means no
                        // countdown, and the title is left as it was.
                        final int stepDelay = connectedPool.getWaterChemistryCorrectionProtocol().optInt("stepDelay", -1);
                        final String dateString = connectedPool.getWaterChemistryCorrectionProtocol().optString("date");

                        // stepDelay must be above zero, so both the -1 default for a missing value
                        // and zero skip the countdown.
                        if ((stepDelay > 0) && (!dateString.isEmpty())) {
                            final String stepDelayMessage = connectedPool.getWaterChemistryCorrectionProtocol().optString("stepDelayMessage", "");
                            // Time left is start plus delay minus now. For example, a 2 hour step
                            // started 30 minutes ago gives 7,200,000 + start - (start + 1,800,000)
                            // = 5,400,000 ms, which is 1.5 hours.
                            long millisToStart = WFBLUtils.getDateMillis(dateString) + (stepDelay * 60 * 60 * 1000) - Calendar.getInstance().getTimeInMillis();
                            // Ticks once per second and rewrites the title with the remaining
                            // time.
                            countDownTimer = new CountDownTimer(millisToStart, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // The timer can fire after the fragment has left its activity;
                                    // without a context getString would fail, so those ticks are
                                    // skipped.
                                    if (getContext() != null) {
                                        if (!stepDelayMessage.isEmpty()) {
                                            setTitle(stepDelayMessage.replace(PROTOCOL_STEP_DELAY_REPLACEMENT_KEY, WFBLUtils.getTimeRepresentationInSeconds(millisUntilFinished)));
                                        } else {
                                            setTitle(String.format("%s, %s", getString(R.string.ongoingTreatment), getString(R.string.pleaseWait)) + "<br><br>" + WFBLUtils.getTimeRepresentationInSeconds(millisUntilFinished));
                                        }
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    if (getContext() != null) {
                                        if (!stepDelayMessage.isEmpty()) {
                                            setTitle(stepDelayMessage.replace(PROTOCOL_STEP_DELAY_REPLACEMENT_KEY, WFBLUtils.getTimeRepresentationInSeconds(0)));
                                        } else {
                                            setTitle(String.format("%s, %s", getString(R.string.ongoingTreatment), getString(R.string.pleaseWait)) + "<br><br>" + WFBLUtils.getTimeRepresentationInSeconds(0));
                                        }
                                    }
                                }
                            }.start();

                            // Shows the full remaining time straight away instead of waiting for
                            // the timer's first callback. A server message has its placeholder
                            // replaced; otherwise a default waiting text is used, with HTML breaks
                            // because the title is rendered as HTML.
                            if (!stepDelayMessage.isEmpty()) {
                                setTitle(stepDelayMessage.replace(PROTOCOL_STEP_DELAY_REPLACEMENT_KEY, WFBLUtils.getTimeRepresentationInSeconds(millisToStart)));
                            } else {
                                setTitle(String.format("%s, %s", getString(R.string.ongoingTreatment), getString(R.string.pleaseWait)) + "<br><br>" + WFBLUtils.getTimeRepresentationInSeconds(millisToStart));
                            }
                        }

                        // While a step is only waiting, there is nothing to confirm.
                        doneButton.setVisibility(View.GONE);
                    }
                } else if (connectedPool.getWaterState() != null) { // Issue
                    abortButton.setVisibility(View.GONE);

                    // The title is left as it was when the water state has no message.
                    JSONObject message = connectedPool.getWaterState().optJSONObject("message");
                    if (message != null) {
                        setTitle(message.optString("value"));
                    }

                    doneButton.setText(getString(R.string.problemSolved));
                    doneButton.setVisibility(View.VISIBLE);
                } else { // OK
                    setTitle(getString(R.string.everythingIsFine));
                    abortButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Countdown for a waiting protocol step; updateUI cancels and replaces it on each call.
     */
    private CountDownTimer countDownTimer;

    /**
     * Wraps the text in a centred, styled div and loads it into the title WebView. The text is
     * inserted as raw HTML, so markup in server messages, such as line breaks, is rendered. The
     * returned value is always an empty string.
     */
    private String setTitle(String str) {
        String page = "<div style=\"text-align:center; font-family: 'Roboto', sans-serif; font-size: 19px;\">" + str + "</div>";
        titleWebView.loadData(page, "text/html; charset=UTF-8", null);
        return "";
    }

    /**
     * Delivered on the main thread so updateUI can touch views. Only events of type 2 for this
     * same pool redraw the screen, and only while the fragment is resumed; onResume redraws anyway
     * on return, so nothing is missed.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        super.onConnectedPoolEvent(event);

        if (isResumed) {
            if (event.type == 2) {
                if (connectedPool.equals(event.pool)) {
                    updateUI();
                }
            }
        }
    }

    /**
     * Fixed position value returned to the hosting activity.
     */
    @Override
    public int getPositionInActivity() {
        return 2;
    }

    /**
     * Placeholder that server step-delay messages contain; the countdown replaces it with the
     * formatted remaining time.
     */
    private final String PROTOCOL_STEP_DELAY_REPLACEMENT_KEY = "{{ remainingTimeBeforeContinuation }}";

    /**
     * Adapter holding a single section of answer buttons. It keeps no data of its own and each
     * redraw asks the section again.
     */
    private class AnswersRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        ProtocolFragment fragment;

        public AnswersRecyclerViewAdapter(ProtocolFragment fragment) {
            this.fragment = fragment;

            // The section key "0" is the only key used.
            addSection(String.valueOf(0), new ButtonsSection(this.fragment, 0));
        }

        /**
         * Full refresh, so getContentItemsTotal is called again and rows appear or disappear as
         * the protocol step changes.
         */
        public void update() {
            notifyDataSetChanged();
        }
    }

    /**
     * One button per possible response of the current protocol step. Row count and binding both
     * read connectedPool through the fragment each time, so they always follow the latest fetched
     * status.
     */
    static class ButtonsSection extends Section {
        boolean showErrors = false;
        ProtocolFragment fragment;
        int index;

        public ButtonsSection(ProtocolFragment fragment, int index) {
            super(R.layout.button_listitem);
            this.fragment = fragment;
            this.index = index;
        }

        /**
         * Returns 0 unless the pool has data and a running protocol with a question. An array
         * counts its entries, for example three responses give three rows; an object counts its
         * keys.
         */
        @Override
        public int getContentItemsTotal() {
            if ((fragment.connectedPool != null) && fragment.connectedPool.isDataAvailable()) {
                if (fragment.connectedPool.getWaterChemistryCorrectionProtocol() != null) {
                    JSONObject actionMessage = fragment.connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage");
                    if (actionMessage != null) {
                        JSONArray possibleResponses = actionMessage.optJSONArray("possibleResponses");
                        if (possibleResponses == null) {
                            possibleResponses = actionMessage.optJSONArray("possibleResponsesV2");
                        }
                        if (possibleResponses != null) {
                            return possibleResponses.length();
                        } else {
                            JSONObject possibleResponses2 = actionMessage.optJSONObject("possibleResponses");
                            if (possibleResponses2 != null) {
                                return possibleResponses2.length();
                            }
                        }
                    }
                }
            }

            return 0;
        }

        /**
         * Every row uses the same layout and holder type.
         */
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder(view);
        }

        /**
         * Binds one response button. Array responses carry their own text, colours, type and id;
         * object responses give only a key and a label and use the default button style.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final AnswersViewHolder viewHolder = (AnswersViewHolder) holder;
            // A null protocol leaves the row unbound; this only happens if the status changed
            // between counting and binding.
            final JSONObject waterairChemistryCorrectionProtocol = fragment.connectedPool.getWaterChemistryCorrectionProtocol();

            if (waterairChemistryCorrectionProtocol != null) {
                JSONObject actionMessage = fragment.connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage");
                if (actionMessage != null) {
                    JSONArray possibleResponsesV2 = actionMessage.optJSONArray("possibleResponses");
                    if (possibleResponsesV2 == null) {
                        possibleResponsesV2 = actionMessage.optJSONArray("possibleResponsesV2");
                    }
                    if (possibleResponsesV2 != null) {
                        // Entries that are not objects or have no "id" are skipped, so their row
                        // keeps whatever a recycled view showed before.
                        final JSONObject response = possibleResponsesV2.optJSONObject(position);
                        if ((response != null) && !response.optString("id").isEmpty()) {
                            viewHolder.button.setVisibility(View.VISIBLE);
                            viewHolder.button.setText(response.optString("text", ""));

                            // The response type decides the tap: "cancel" opens the abort dialog,
                            // "link" opens a web page, and anything else is sent as the user's
                            // answer.
                            viewHolder.button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String type = response.optString("type");
                                    if (type.equals("cancel")) {
                                        fragment.showAbortPopup();
                                    } else if (type.equals("link")) {
                                        // When the stored user has both an email and a token, the
                                        // target address is wrapped in a sign-in address that
                                        // carries both, so the page opens already signed in. Each
                                        // part is URL-encoded, so characters such as & or = in the
                                        // original address do not break the query.
                                        String url = response.optString("url");

                                        JSONObject userJSON = App.getInstance().getUserJSON();
                                        if (userJSON.length() > 0) {
                                            String email = userJSON.optString("email", "");
                                            JSONObject waterairJSON = userJSON.optJSONObject("waterair");
                                            if (waterairJSON != null) {
                                                String token = waterairJSON.optString("token", "");
                                                if (!email.isEmpty() && !token.isEmpty()) {
                                                    url = "https://login.vendor.example/sigLogin?email=" + Uri.encode(email) + "&sig=" + Uri.encode(token) + "&followUrl=" + Uri.encode(url);
                                                }
                                            }
                                        }

                                        // A missing or empty url does nothing, rather than
                                        // starting a view intent with no address.
                                        if ((url != null) && !url.isEmpty()) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                                            fragment.startActivity(intent);
                                        }
                                    } else {
                                        // The response id is what the server receives as the
                                        // user's answer; answerToProtocol then advances the step
                                        // because a protocol is running.
                                        fragment.showBusy(true);
                                        JSONObject obj = new JSONObject();
                                        try {
                                            obj.put("id", fragment.connectedPool.getId());
                                            obj.put("humanResponseToQuestion", response.optString("id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        fragment.answerToProtocol(obj);
                                    }
                                }
                            });

                            // Background
                            String backgroundColorStr = response.optString("backgroundColor", "");

                            // Builds the normal background. Colour strings must be in a form
                            // Color.parseColor accepts, such as #RRGGBB or #AARRGGBB; an empty
                            // value uses the default yellow.
                            GradientDrawable enabled = new GradientDrawable();
                            enabled.setShape(GradientDrawable.RECTANGLE);
                            enabled.setCornerRadius(Utilitaires.convertDpToPixel(5, fragment.mActivity));
                            if (backgroundColorStr.isEmpty()) {
                                enabled.setColor(ContextCompat.getColor(fragment.mActivity, R.color.item_yellow));
                            } else {
                                enabled.setColor(Color.parseColor(backgroundColorStr));
                            }

                            GradientDrawable disabled = new GradientDrawable();
                            disabled.setShape(GradientDrawable.RECTANGLE);
                            disabled.setCornerRadius(Utilitaires.convertDpToPixel(5, fragment.mActivity));
                            if (backgroundColorStr.isEmpty()) {
                                disabled.setColor(ContextCompat.getColor(fragment.mActivity, R.color.item_yellow_clicked));
                            } else {
                                // The pressed and disabled colour is the same colour darkened by
                                // 48 on each channel, clamped at 0, with alpha unchanged. For
                                // example, #3366CC becomes red 51-48=3, green 102-48=54 and blue
                                // 204-48=156, and a channel of 32 becomes 0, not -16.
                                int backgroundColor = Color.parseColor(backgroundColorStr);
                                disabled.setColor(Color.argb(Color.alpha(backgroundColor),
                                        Math.max(0, Color.red(backgroundColor) - 48),
                                        Math.max(0, Color.green(backgroundColor) - 48),
                                        Math.max(0, Color.blue(backgroundColor) - 48)));
                            }

                            // A StateListDrawable uses the first entry whose states match, so
                            // disabled and pressed come before the empty set, which matches
                            // everything and therefore has to be the last entry.
                            StateListDrawable stateListDrawable = new StateListDrawable();
                            stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, disabled);
                            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, disabled);
                            stateListDrawable.addState(new int[]{}, enabled);

                            // setBackground only exists from API 16, so older devices use the
                            // earlier setBackgroundDrawable.
                            if(Build.VERSION.SDK_INT < 16){
                                viewHolder.button.setBackgroundDrawable(stateListDrawable);
                            } else {
                                viewHolder.button.setBackground(stateListDrawable);
                            }

                            // Text color
                            String textColorStr = response.optString("color", "");
                            // White text unless the response gives its own colour, which has the
                            // same format rule as the background.
                            if (textColorStr.isEmpty()) {
                                viewHolder.button.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
                            } else {
                                viewHolder.button.setTextColor(Color.parseColor(textColorStr));
                            }
                        }
                    } else {
                        // Object-form responses carry no styling, so every button gets the
                        // standard selector and white text.
                        if(Build.VERSION.SDK_INT < 16){
                            viewHolder.button.setBackgroundDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.login_button_selector));
                        } else {
                            viewHolder.button.setBackground(ContextCompat.getDrawable(fragment.mActivity, R.drawable.login_button_selector));
                        }
                        viewHolder.button.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));

                        // The row position indexes the key list, and the label shown is the value
                        // stored under that key.
                        final JSONObject possibleResponses = actionMessage.optJSONObject("possibleResponses");
                        if (possibleResponses != null) {
                            final JSONArray names = possibleResponses.names();
                            if (names != null) {
                                viewHolder.button.setVisibility(View.VISIBLE);
                                // names() returns null for an empty object; then the row is left
                                // without text or listener.
                                viewHolder.button.setText(possibleResponses.optString(names.optString(position)));
                                viewHolder.button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The step id is read at tap time from the protocol
                                        // captured when the row was bound.
                                        String stepIndex = waterairChemistryCorrectionProtocol.optString("stepIndex");

                                        // Under these step ids a "no" answer is a request to
                                        // cancel, so it goes through the abort dialog and the user
                                        // can still choose to pause instead.
                                        if (names.optString(position).equals("no") && // "No" from "Should we do a protocol to reduce/increase pH/should we do the correction?" means "cancel protocol"
                                                !stepIndex.isEmpty() &&
                                                (stepIndex.equals("#ask_user_if_correction_protocol_to_reduce_ph_should_be_done") ||
                                                        stepIndex.equals("#ask_user_if_correction_protocol_to_increase_ph_should_be_done") ||
                                                        stepIndex.equals("#ask_user_if_correction_should_be_done"))) {
                                            fragment.showAbortPopup();
                                        } else {
                                            fragment.showBusy(true);
                                            JSONObject obj = new JSONObject();
                                            try {
                                                obj.put("id", fragment.connectedPool.getId());
                                                // Any other key is sent as the answer, for example
                                                // "yes" for a yes or no question.
                                                obj.put("humanResponseToQuestion", names.optString(position));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            fragment.answerToProtocol(obj);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

        /**
         * Holds the single button each row layout contains.
         */
        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private final Button button;

            public AnswersViewHolder(View itemView) {
                super(itemView);
                button = itemView.findViewById(R.id.button);
            }
        }

        /**
         * All rows share one view type because every response uses the same button layout.
         */
        @Override
        public int getItemViewTypeForPosition(int pos) {
            return 0;
        }
    }
}
