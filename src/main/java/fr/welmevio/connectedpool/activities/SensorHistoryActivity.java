/*
 * Shows one pool sensor's recent history as a line chart, with day, week and month windows chosen
 * by radio buttons, and offers a CSV export of a year of measures from the menu. onCreate resolves
 * the sensor from the intent index and configures the chart. onResume and every radio change call
 * onClickTab, which fixes the window bounds and calls retrieveData. retrieveData's reply replaces
 * the static history list, then updateData groups it into chart points. The fields selectedTab,
 * oldestTimestamp and nextTimeStamp are shared by the request parameters, the reply handler, the
 * bucketing loop, the x-axis formatter and the marker view, so they must be set before a request
 * is sent.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.com.web.WebRequest;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomXAxisRenderer;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMeasure;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activité donnant une représentation graphique des dernières données d'un capteur
 */
public class SensorHistoryActivity extends WFBLActivity {
  /**
   * Static, so every instance of this activity shares one list. onCreate resets it to empty, and a
   * successful reply replaces it whole rather than appending to it.
   */
  private static ArrayList<InputMeasure> history;
  /**
   * 0, 1 and 2 are set by the day, week and month buttons; updateData and the formatters also
   * handle 3 (monthly buckets) and 4 (yearly buckets), which nothing in this class selects.
   */
  private int selectedTab = 0;
  /**
   * Incremented for each history request; a success reply whose captured id no longer matches is
   * dropped, so only the newest request updates the chart.
   */
  private int historyRequestCount = 0;
  /**
   * Window start and end, kept as strings from WFBLUtils.getTimeRepresentation and turned back
   * into milliseconds with getDateMillis wherever they are used.
   */
  private String oldestTimestamp;
  private String nextTimeStamp;
  private RadioGroup radioGroup;
  private CurvesView curvesView;
  protected LineChart mChart;
  /**
   * Zero-based position in mInputs. Server entries carry a one-based "index", so they are matched
   * against inputIndex + 1.
   */
  private int inputIndex;
  /**
   * Looked up in onCreate from the intent index; later read for the dataset label, the
   * type-specific y bounds and the export id.
   */
  private Input input = null;
  /**
   * The chart's single dataset, reused by updateData once the chart already holds data.
   */
  private LineDataSet set1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sensor_history);
    if ((getIntent() != null) && (getIntent().getExtras() != null)) {
      // A missing extra gives -1, which fails the range check. With three inputs, indexes 0 to 2
      // are accepted and 3 closes the activity.
      int tmpIndex = getIntent().getIntExtra("inputIndex", -1);
      if ((tmpIndex >= 0) && (tmpIndex < connectedPool.getMAS().inputsData.mInputs.length)) {
        inputIndex = tmpIndex;
        input = connectedPool.getMAS().inputsData.mInputs[inputIndex];
      } else {
        finish();
      }
    }
    mWarningTold = false;
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
    // The title is cleared; the visible heading is the text that initGUID puts in mEnteteTextView.
    getSupportActionBar().setTitle("");
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    curvesView = findViewById(R.id.blueCurves);
    curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
    // Starts empty so that anything drawn before the first reply shows no points.
    history = new ArrayList<>();
    // Must run after inputIndex is set, because the heading text is chosen from it.
    initGUID();

    mChart = findViewById(R.id.chart);
    mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

    mChart.setDragEnabled(true);
    mChart.setScaleEnabled(true);
    mChart.setPinchZoom(true);
    mChart.setHighlightPerTapEnabled(true);
    mChart.setHighlightPerDragEnabled(false);
    mChart.getDescription().setEnabled(false);
    // This text shows whenever the chart has no data, including after updateData sets the data to
    // null for an empty result.
    mChart.setNoDataText(getString(R.string.waitingForData));
    mChart.setNoDataTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
    mChart.setNoDataTextTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

    // create a custom MarkerView (extend MarkerView) and specify the layout
    // to use for it
    mChart.setDrawGridBackground(false);
    // The inner marker class reads this activity's selectedTab and oldestTimestamp each time it
    // redraws.
    MyMarkerView mv = new MyMarkerView(this, R.layout.custom_marker_view);
    mv.setChartView(mChart); // For bounds control
    mChart.setMarker(mv); // Set the marker to the chart
    mChart.setMinOffset(0);

    // The renderer gets the transformer for the left axis's dependency, the side a LineDataSet is
    // plotted against by default.
    mChart.setXAxisRenderer(new CustomXAxisRenderer(mChart.getViewPortHandler(),
        mChart.getXAxis(), mChart.getTransformer(mChart.getAxisLeft().getAxisDependency())));

    XAxis xAxis = mChart.getXAxis();
    // X values are bucket indexes counted from 0, which the formatter turns back into dates
    // relative to oldestTimestamp.
    xAxis.setValueFormatter(new MyCustomXAxisValueFormatter());
    // updateData resets the granularity for every tab, so this value only holds until the first
    // update.
    xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
    xAxis.setDrawGridLines(false);
    xAxis.setTextSize(12f);
    xAxis.setTextColor(ContextCompat.getColor(mThisActivity,
        R.color.toolbar_items_color_disabled));
    xAxis.setAvoidFirstLastClipping(true);

    YAxis rightAxis = mChart.getAxisRight();
    rightAxis.setDrawAxisLine(false);
    rightAxis.setDrawGridLines(true);
    rightAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
    rightAxis.setYOffset(-8f);
    rightAxis.setTextSize(12f);
    rightAxis.setTextColor(ContextCompat.getColor(mThisActivity,
        R.color.toolbar_items_color_disabled));

    YAxis leftAxis = mChart.getAxisLeft();
    // The left axis is hidden, but updateData still gives it the same bounds as the right axis so
    // both keep one range.
    leftAxis.setEnabled(false);
    leftAxis.setDrawGridLines(false);
    leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines

    radioGroup = findViewById(R.id.radioGroup);
    // Each change of checked button starts a new request through onClickTab; ids other than the
    // three buttons do nothing.
    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
          case R.id.dayButton:
            onClickTab(0);
            break;
          case R.id.weekButton:
            onClickTab(1);
            break;
          case R.id.monthButton:
            onClickTab(2);
            break;
          default:
            break;
        }
      }
    });
    // get the legend
    Legend l = mChart.getLegend();
    l.setForm(Legend.LegendForm.LINE);
  }

  /**
   * Computes the window for tab i, always ending at the current hour's :59:59 and starting at the
   * top of an earlier hour. Day goes back 23 hours (24 hourly slots), week 167 (168 slots) and
   * month 671 (672 slots, 28 days). For example, at 14:37 the day window runs from 15:00:00.000
   * yesterday to 14:59:59.000 today. Any other i leaves both bounds at the current instant.
   */
  private void onClickTab(int i) {
    GregorianCalendar fromCalendar = new GregorianCalendar();
    GregorianCalendar toCalendar = new GregorianCalendar();
    switch (i) {
      case 0:
        // jour
        fromCalendar.set(fromCalendar.get(Calendar.YEAR),
            fromCalendar.get(Calendar.MONTH),
            fromCalendar.get(Calendar.DAY_OF_MONTH),
            fromCalendar.get(Calendar.HOUR_OF_DAY), 0, 0);
        // Milliseconds are zeroed because set(...) with six fields does not touch them; otherwise
        // the start would keep the current millisecond.
        fromCalendar.set(Calendar.MILLISECOND, 0);
        fromCalendar.add(Calendar.HOUR, -23);
        toCalendar.set(toCalendar.get(Calendar.YEAR),
            toCalendar.get(Calendar.MONTH),
            toCalendar.get(Calendar.DAY_OF_MONTH),
            toCalendar.get(Calendar.HOUR_OF_DAY), 59, 59);
        toCalendar.set(Calendar.MILLISECOND, 0);
        break;
      case 1:
        // semaine
        fromCalendar.set(fromCalendar.get(Calendar.YEAR),
            fromCalendar.get(Calendar.MONTH),
            fromCalendar.get(Calendar.DAY_OF_MONTH),
            fromCalendar.get(Calendar.HOUR_OF_DAY), 0, 0);
        fromCalendar.set(Calendar.MILLISECOND, 0);
        fromCalendar.add(Calendar.HOUR, -167);
        toCalendar.set(toCalendar.get(Calendar.YEAR),
            toCalendar.get(Calendar.MONTH),
            toCalendar.get(Calendar.DAY_OF_MONTH),
            toCalendar.get(Calendar.HOUR_OF_DAY), 59, 59);
        toCalendar.set(Calendar.MILLISECOND, 0);
        break;
      case 2:
        // mois
        fromCalendar.set(fromCalendar.get(Calendar.YEAR),
            fromCalendar.get(Calendar.MONTH),
            fromCalendar.get(Calendar.DAY_OF_MONTH),
            fromCalendar.get(Calendar.HOUR_OF_DAY), 0, 0);
        fromCalendar.set(Calendar.MILLISECOND, 0);
        fromCalendar.add(Calendar.HOUR, -671);
        toCalendar.set(toCalendar.get(Calendar.YEAR),
            toCalendar.get(Calendar.MONTH),
            toCalendar.get(Calendar.DAY_OF_MONTH),
            toCalendar.get(Calendar.HOUR_OF_DAY), 59, 59);
        toCalendar.set(Calendar.MILLISECOND, 0);
        break;
    }
    // Both bounds and selectedTab are stored before retrieveData, because the request parameters
    // and the reply handler read them from the fields.
    oldestTimestamp = WFBLUtils.getTimeRepresentation(fromCalendar.getTimeInMillis());
    nextTimeStamp = WFBLUtils.getTimeRepresentation(toCalendar.getTimeInMillis());
    selectedTab = i;
    retrieveData();
  }

  /**
   * Récupération des données de la période sélectionnées depuis le serveur
   */
  private void retrieveData() {
    // on affiche le loader si on attend la récupération de nouvelles données
    showBusy(true);

    // The id is captured in the listener so a slower reply from an earlier tab cannot overwrite a
    // newer one.
    final int requestId = ++historyRequestCount;
    WebRequest request = WebConstants.createWebRequest(App.getInstance(), 33, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        // A stale reply returns without touching the busy indicator, which is left for the newer
        // request's reply to clear.
        if (requestId != historyRequestCount) {
          return;
        }
        // On an "err" key the chart is rebuilt from the current history, which updateData filters
        // to the new window bounds.
        if (response.opt("err") != null) {
          // une erreur s'est produite
          showBusy(false);
          updateData();
        } else {
          // la requête s'est bien passée
          // on récupère l'ensemble des données
          GregorianCalendar dateCalendar = new GregorianCalendar();
          // The cursor starts at the window start and moves one step for each bar, so the bar at
          // position y gets the start time plus y steps.
          dateCalendar.setTimeInMillis(WFBLUtils.getDateMillis(oldestTimestamp));
          // The same bar count is sent as numberOfBar, so a reply is only used when it returns
          // exactly that many bars.
          final int numberOfBars = Input.getBarNumberForTab(selectedTab, WFBLUtils.getDateMillis(nextTimeStamp));
          ArrayList<InputMeasure> tmpCapValList = new ArrayList<>();
          Input opComputedDataContainer = new Input();
          JSONArray valueArray = response.optJSONArray("values");
          if (valueArray != null) {
            for (int i = 0; i < valueArray.length(); i++) {
              JSONObject jsonObject = valueArray.optJSONObject(i);
              if ((jsonObject != null) && (jsonObject.optInt("index", -1) == inputIndex + 1)) {
                opComputedDataContainer.jsonIJCDecode(jsonObject);
                JSONArray computedSensorDataArray = jsonObject.optJSONArray("computedSensorData");
                // When the length differs, no measures are built and history still becomes the
                // empty list at the assignment below, so the chart shows the no-data text.
                if ((computedSensorDataArray != null)
                    && (computedSensorDataArray.length() == numberOfBars)) {
                  for (int y = 0; y < numberOfBars; y++) {
                    InputMeasure inputMeasure = new InputMeasure();
                    inputMeasure.setIndex(y);
                    // The timestamp is set before parsing. A bar that fails to parse is dropped,
                    // but the cursor still advances, so later bars keep their slot and updateData
                    // turns the gap into a zero bucket.
                    inputMeasure.setTimestamp(WFBLUtils.getTimeRepresentation(dateCalendar.getTimeInMillis()));
                    try {
                      inputMeasure.setValue(Float.parseFloat(((JSONObject) computedSensorDataArray.get(y)).optString("value")));
                      tmpCapValList.add(inputMeasure);
                    } catch (JSONException | NumberFormatException e) {
                      e.printStackTrace();
                    }
                    // Day, week and month all step one hour per bar; only 3 and 4 step by month or
                    // year.
                    switch (selectedTab) {
                      case 0:
                        // jour
                        dateCalendar.add(Calendar.HOUR, 1);
                        break;
                      case 1:
                        // semaine
                        dateCalendar.add(Calendar.HOUR, 1);
                        break;
                      case 2:
                        // mois
                        dateCalendar.add(Calendar.HOUR, 1);
                        break;
                      case 3:
                        // 6 derniers mois
                        dateCalendar.add(Calendar.MONTH, 1);
                        break;
                      case 4:
                        dateCalendar.add(Calendar.YEAR, 1);
                    }
                  }
                }
                // Assigned for each matching entry, so if several entries carry this index, the
                // last one wins.
                history = tmpCapValList;
              }
            }
          }
          // on arrête le loader et on update les données
          showBusy(false);
          updateData();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // une erreur s'est produite
        // on update les données
        // on arrête le loader
        showBusy(false);
        updateData();
      }
    });

    // paramètres
    JSONObject jsonObject = new JSONObject();
    try {
      // The module id comes from the shared connectedPool state, not from the selected input.
      jsonObject.put("moduleId",
          connectedPool.getMAS().manufacturerData.getIdIJC());
      // Both dates go through millis and back, so the server receives the same string form that
      // getTimeRepresentation produces.
      jsonObject.put("startDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(oldestTimestamp)));
      jsonObject.put("endDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(nextTimeStamp)));
      jsonObject.put("numberOfBar", Input.getBarNumberForTab(selectedTab, WFBLUtils.getDateMillis(nextTimeStamp)));
      // The locale is fixed to "fr" whatever the device language.
      jsonObject.put("locale", "fr");
    } catch (JSONException ignored) {
    }
    request.addParams(jsonObject);

    // headers
    Map<String, String> headers = new HashMap<>();
    // The same token header is sent on the export request.
    headers.put("Authorization", App.getInstance().getUserToken());
    request.addHeaders(headers);

    // envoi de la requête au serveur
    App.getInstance().addToRequestQueue(request);
  }

  /**
   * Mise à jour des données de la période sélectionnées
   */
  private void updateData() {
    // Groups history into consecutive buckets and builds one Entry per bucket, with x as the
    // bucket position from 0 and y as the sum of the bucket's values, not their average. Buckets
    // are hours for tabs 0 to 2, months for 3 and years for 4, stepped from the window start.
    // Buckets between two measures become 0, and measures outside the window are skipped.
    ArrayList<Entry> values = new ArrayList<>();
    GregorianCalendar tmpBucketCal = new GregorianCalendar();
    // Both calendars use GMT, so the hour, day and month fields being compared come from the same
    // zone.
    tmpBucketCal.setTimeZone(TimeZone.getTimeZone("GMT"));
    GregorianCalendar tmpCal = new GregorianCalendar();
    tmpCal.setTimeZone(TimeZone.getTimeZone("GMT"));
    ArrayList<Float> items = new ArrayList<>();
    long firstIndexTime = WFBLUtils.getDateMillis(oldestTimestamp);
    long lastIndexTime = WFBLUtils.getDateMillis(nextTimeStamp);
    int arrayIndex = 0;
    // The bucket cursor starts at the window start and only moves forward.
    tmpBucketCal.setTimeInMillis(firstIndexTime);
    for (int i = 0; i < history.size(); i++) {
      long l = WFBLUtils.getDateMillis(history.get(i).getTimestamp());
      // Out-of-window measures add nothing, but the final-flush check below still runs for them.
      if ((l < firstIndexTime) || (l > lastIndexTime)) {
        // hors de la période affichée
      } else {
        // suit le temps
        tmpCal.setTimeInMillis(l);
        // Cases 0, 1 and 2 share the same hourly logic; they differ only in how many hours the
        // window holds.
        switch (selectedTab) {
          case 0:
            // jour
            if ((tmpCal.get(Calendar.YEAR) == tmpBucketCal.get(Calendar.YEAR))
                && (tmpCal.get(Calendar.DAY_OF_YEAR) == tmpBucketCal.get(Calendar.DAY_OF_YEAR))
                && (tmpCal.get(Calendar.HOUR_OF_DAY) == tmpBucketCal.get(Calendar.HOUR_OF_DAY))) {
              // on est encore dans la même tranche de données
              items.add(history.get(i).getValue());
            } else {
              // la tranche suivante est atteinte
              while ((tmpCal.get(Calendar.YEAR) != tmpBucketCal.get(Calendar.YEAR))
                  || (tmpCal.get(Calendar.DAY_OF_YEAR) != tmpBucketCal.get(Calendar.DAY_OF_YEAR))
                  || (tmpCal.get(Calendar.HOUR_OF_DAY) != tmpBucketCal.get(Calendar.HOUR_OF_DAY))) {
                // insertion des items de la tranche précédente
                if (items.size() > 0) {
                  float sum = 0;
                  for (int j = 0; j < items.size(); j++) {
                    sum += items.get(j);
                  }
                  // Flushes the previous bucket as the sum of its items; items is cleared so the
                  // next bucket starts empty.
                  values.add(new Entry(arrayIndex++, sum));
                  items.clear();
                } else {
                  values.add(new Entry(arrayIndex++, 0));
                }
                // The loop emits one entry per hour passed until the cursor reaches the measure's
                // hour. For example, a cursor at 15:00 holding 2.0 and 3.0, followed by a measure
                // at 17:20, emits 5.0 then 0 and stops with the cursor at 17:00.
                tmpBucketCal.add(Calendar.HOUR, 1);
              }
              // insertion de l'item dans la tranche suivante
              items.add(history.get(i).getValue());
            }
            break;
          case 1:
            // semaine
            if ((tmpCal.get(Calendar.YEAR) == tmpBucketCal.get(Calendar.YEAR))
                && (tmpCal.get(Calendar.DAY_OF_YEAR) == tmpBucketCal.get(Calendar.DAY_OF_YEAR))
                && (tmpCal.get(Calendar.HOUR_OF_DAY) == tmpBucketCal.get(Calendar.HOUR_OF_DAY))) {
              // on est encore dans la même tranche de données
              items.add(history.get(i).getValue());
            } else {
              // la tranche suivante est atteinte
              while ((tmpCal.get(Calendar.YEAR) != tmpBucketCal.get(Calendar.YEAR))
                  || (tmpCal.get(Calendar.DAY_OF_YEAR) != tmpBucketCal.get(Calendar.DAY_OF_YEAR))
                  || (tmpCal.get(Calendar.HOUR_OF_DAY) != tmpBucketCal.get(Calendar.HOUR_OF_DAY))) {
                // insertion des items de la tranche précédente
                if (items.size() > 0) {
                  float sum = 0;
                  for (int j = 0; j < items.size(); j++) {
                    sum += items.get(j);
                  }
                  values.add(new Entry(arrayIndex++, sum));
                  items.clear();
                } else {
                  values.add(new Entry(arrayIndex++, 0));
                }
                tmpBucketCal.add(Calendar.HOUR, 1);
              }
              // insertion de l'item dans la tranche suivante
              items.add(history.get(i).getValue());
            }
            break;
          case 2:
            // mois
            if ((tmpCal.get(Calendar.YEAR) == tmpBucketCal.get(Calendar.YEAR))
                && (tmpCal.get(Calendar.DAY_OF_YEAR) == tmpBucketCal.get(Calendar.DAY_OF_YEAR))
                && (tmpCal.get(Calendar.HOUR_OF_DAY) == tmpBucketCal.get(Calendar.HOUR_OF_DAY))) {
              // on est encore dans la même tranche de données
              items.add(history.get(i).getValue());
            } else {
              // la tranche suivante est atteinte
              while ((tmpCal.get(Calendar.YEAR) != tmpBucketCal.get(Calendar.YEAR))
                  || (tmpCal.get(Calendar.DAY_OF_YEAR) != tmpBucketCal.get(Calendar.DAY_OF_YEAR))
                  || (tmpCal.get(Calendar.HOUR_OF_DAY) != tmpBucketCal.get(Calendar.HOUR_OF_DAY))) {
                // insertion des items de la tranche précédente
                if (items.size() > 0) {
                  float sum = 0;
                  for (int j = 0; j < items.size(); j++) {
                    sum += items.get(j);
                  }
                  values.add(new Entry(arrayIndex++, sum));
                  items.clear();
                } else {
                  values.add(new Entry(arrayIndex++, 0));
                }
                tmpBucketCal.add(Calendar.HOUR, 1);
              }
              // insertion de l'item dans la tranche suivante
              items.add(history.get(i).getValue());
            }
            break;
          case 3:
            // 6 derniers mois
            if ((tmpCal.get(Calendar.YEAR) == tmpBucketCal.get(Calendar.YEAR))
                && (tmpCal.get(Calendar.MONTH) == tmpBucketCal.get(Calendar.MONTH))) {
              // on est encore dans la même tranche de données
              items.add(history.get(i).getValue());
            } else {
              // la tranche suivante est atteinte
              while ((tmpCal.get(Calendar.YEAR) != tmpBucketCal.get(Calendar.YEAR))
                  || (tmpCal.get(Calendar.MONTH) != tmpBucketCal.get(Calendar.MONTH))) {
                // insertion des items de la tranche précédente
                if (items.size() > 0) {
                  float sum = 0;
                  for (int j = 0; j < items.size(); j++) {
                    sum += items.get(j);
                  }
                  values.add(new Entry(arrayIndex++, sum));
                  items.clear();
                } else {
                  values.add(new Entry(arrayIndex++, 0));
                }
                // Same stepping as the hourly case, but by calendar month, with year and month
                // compared.
                tmpBucketCal.add(Calendar.MONTH, 1);
              }
              // insertion de l'item dans la tranche suivante
              items.add(history.get(i).getValue());
            }
            break;
          case 4:
            // année
            if (tmpCal.get(Calendar.YEAR) == tmpBucketCal.get(Calendar.YEAR)) {
              // on est encore dans la même tranche de données
              items.add(history.get(i).getValue());
            } else {
              // la tranche suivante est atteinte
              while (tmpCal.get(Calendar.YEAR) != tmpBucketCal.get(Calendar.YEAR)) {
                // insertion des items de la tranche précédente
                if (items.size() > 0) {
                  float sum = 0;
                  for (int j = 0; j < items.size(); j++) {
                    sum += items.get(j);
                  }
                  values.add(new Entry(arrayIndex++, sum));
                  items.clear();
                } else {
                  values.add(new Entry(arrayIndex++, 0));
                }
                // Yearly buckets compare only the year field.
                tmpBucketCal.add(Calendar.YEAR, 1);
              }
              // insertion de l'item dans la tranche suivante
              items.add(history.get(i).getValue());
            }
            break;
        }
      }
      // The open bucket is only written out at the last history element. No trailing zero buckets
      // are added up to the window end, so measures only in the first 3 of 24 hours give 3
      // entries. An empty history skips the loop and leaves values empty.
      if (i == history.size() - 1) {
        // dernier cas : on insère les items rassemblés
        if (items.size() > 0) {
          float sum = 0;
          for (int j = 0; j < items.size(); j++) {
            sum += items.get(j);
          }
          values.add(new Entry(arrayIndex++, sum));
        } else {
          values.add(new Entry(arrayIndex++, 0));
        }
      }
    }

    if ((mChart.getData() != null) &&
        (mChart.getData().getDataSetCount() > 0)) {
      // Reuses the existing dataset so its styling is kept, and only swaps the values.
      set1 = (LineDataSet) mChart.getData().getDataSetByIndex(0);
      set1.setValues(values);
      set1.setValueFormatter(new MyValueFormatter(mChart));
      // An empty result clears the chart data so the no-data text appears instead of an empty
      // plot.
      if (set1.getValues().size() == 0) {
        mChart.setData(null);
      } else {
        mChart.getData().notifyDataChanged();
      }
      mChart.notifyDataSetChanged();
    } else {
      // create a dataset and give it a type
      set1 = new LineDataSet(values, getString(input.getTypeLabel()) +
          (input.getUnitLabel() == 0 ? "" : " (" + getString(input.getUnitLabel()) + ")"));
      set1.setValueFormatter(new MyValueFormatter(mChart));
      set1.setValueTextSize(12f);
      set1.setDrawIcons(false);
      set1.setDrawCircles(false);
      set1.setDrawFilled(true);
      set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
      set1.setDrawValues(false);
      set1.setHighlightEnabled(true);
      set1.setDrawVerticalHighlightIndicator(false);
      set1.setDrawHorizontalHighlightIndicator(false);
      set1.setLineWidth(2);
      set1.setColor(ContextCompat.getColor(mThisActivity, R.color.item_blue));
      // The gradient fill is only set above SDK 18; older devices keep the default fill.
      if (Utils.getSDKInt() > 18) {
        set1.setFillDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.fade_primary));
      }

      if (set1.getValues().size() == 0) {
        mChart.setData(null);
      } else {
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the datasets
        // create a data object with the datasets
        LineData data = new LineData(dataSets);
        // set data
        mChart.setData(data);
      }
    }

    // axis bounds
    YAxis rightAxis = mChart.getAxisRight();
    YAxis leftAxis = mChart.getAxisLeft();
    // On week and month each x step is one hour, so a granularity of 24 keeps labels at least a
    // day apart, matching the "d MMM" label format.
    if ((selectedTab == 1) || (selectedTab == 2)) {
      mChart.getXAxis().setGranularity(24f);
    } else {
      mChart.getXAxis().setGranularity(1f);
    }
    // Bounds are reset and the chart is notified first, so getYMin and getYMax below reflect the
    // new data rather than the previous limits.
    leftAxis.resetAxisMinimum();
    rightAxis.resetAxisMinimum();
    leftAxis.resetAxisMaximum();
    rightAxis.resetAxisMaximum();
    mChart.notifyDataSetChanged();
    if (mChart.getData() != null) {
      // For types 5, 6 and 7 the axis is widened to at least a fixed span, while data beyond it
      // keeps the automatic bound. For pH, data from 7.0 to 7.6 shows 5.4 to 9, and data reaching
      // 9.5 keeps the automatic maximum.
      switch (input.getType()) {
        case 5:
          // température
          if (mChart.getYMin() > -5) {
            leftAxis.setAxisMinimum(-5f);
            rightAxis.setAxisMinimum(-5f);
          }
          if (mChart.getYMax() < 57) {
            leftAxis.setAxisMaximum(57f);
            rightAxis.setAxisMaximum(57f);
          }
          break;
        case 6:
          // pH
          if (mChart.getYMin() > 5.4f) {
            leftAxis.setAxisMinimum(5.4f);
            rightAxis.setAxisMinimum(5.4f);
          }
          if (mChart.getYMax() < 9) {
            leftAxis.setAxisMaximum(9f);
            rightAxis.setAxisMaximum(9f);
          }
          break;
        case 7:
          // chlore
          if (mChart.getYMin() > 0) {
            leftAxis.setAxisMinimum(0f);
            rightAxis.setAxisMinimum(0f);
          }
          if (mChart.getYMax() < 800) {
            leftAxis.setAxisMaximum(800f);
            rightAxis.setAxisMaximum(800f);
          }
          break;
      }
    }
    // Clears any zoom or drag left from the previous window before the new data animates in.
    mChart.fitScreen();
    mChart.notifyDataSetChanged();
    mChart.animateY(1000);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The toolbar set as action bar in onCreate carries the CSV export item.
    getMenuInflater().inflate(R.menu.sensor_history, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.exportCSV:
        // Returns true so the item is consumed; other items, such as home, go to the superclass.
        onClickExportCSV(null);
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Récupération de toutes les mesures du capteur sur une année et produit l'export CSV
   * en partage par e-mail par exemple
   */
  private void onClickExportCSV(View view) {
    // on montre le loader
    showBusy(true);

    // création de la requête web
    WebRequest request = WebConstants.createWebRequest(App.getInstance(), 39, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        // An "err" reply shows the no-connection popup in place of sharing.
        if (response.opt("err") != null) {
          // une erreur s'est produite sur le serveur
          App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
        } else {
          // la requête s'est bien passée
          // on arrête le loader
          showBusy(false);
          String csvContent = response.optString("value", "");
          if (!csvContent.isEmpty()) {
            // The file is saved and reloaded by input id, so the shared file is the one just
            // written for this sensor.
            DataManager.saveCSVFile(input.getId(), csvContent);
            File file = DataManager.loadCSVFile(input.getId());
            if (file != null) {
              Intent intentShareFile = new Intent(Intent.ACTION_SEND);
              intentShareFile.setType("text/csv");
              // The authority must match a FileProvider declared by the app, or getUriForFile
              // throws IllegalArgumentException.
              Uri contentUri = FileProvider.getUriForFile(mThisActivity, "com.waterair.easycare", file);
              intentShareFile.putExtra(Intent.EXTRA_STREAM, contentUri);
              intentShareFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              // On API 19 and below, read access is also granted explicitly to every app that can
              // handle the send intent, in addition to the intent flag.
              if (Build.VERSION.SDK_INT <= 19) {
                List<ResolveInfo> resInfoList = mThisActivity.getPackageManager()
                    .queryIntentActivities(intentShareFile, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                  String packageName = resolveInfo.activityInfo.packageName;
                  mThisActivity.grantUriPermission(packageName, contentUri,
                      Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
              }
              // The chooser only starts when some app handles text/csv sends, avoiding an
              // ActivityNotFoundException.
              if (intentShareFile.resolveActivity(mThisActivity.getPackageManager()) != null) {
                mThisActivity.startActivity(Intent.createChooser(intentShareFile, ""));
              }
            }
          }

        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // une erreur s'est produite
        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
      }
    });

    // headers
    Map<String, String> headers = new HashMap<>();
    headers.put("Authorization", App.getInstance().getUserToken());
    request.addHeaders(headers);

    // paramètres
    JSONObject jsonObject = new JSONObject();
    try {
      // Dates are sent as UTC ISO 8601 with a literal Z suffix.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      Calendar toCal = Calendar.getInstance();
      // toDate is read before add(-1 year) because add changes toCal itself; the window is exactly
      // one year ending now.
      Date toDate = toCal.getTime();
      toCal.add(Calendar.YEAR, -1);
      Date fromDate = toCal.getTime();
      jsonObject.put("inputId", input.getId());
      jsonObject.put("startDate", formatter.format(fromDate));
      jsonObject.put("endDate", formatter.format(toDate));
    } catch (JSONException ignored) {
    }
    request.addParams(jsonObject);

    // envoi de la requête au serveur
    App.getInstance().addToRequestQueue(request);
  }

  @Override
  protected void initGUID() {
    mEnteteTextView = findViewById(R.id.enteteTextView);
    String headerText = getString(R.string.history) + " - ";
    switch (inputIndex) {
      case 0:
        headerText += getString(R.string.compactWaterTemperature);
        break;
      case 1:
        headerText += getString(R.string.pH);
        break;
      case 2:
        headerText += getString(R.string.chlorine);
        break;
    }
    mEnteteTextView.setText(headerText);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The first history request for a screen also comes from here, right after onCreate, and each
    // return to the activity reloads the selected tab.
    onClickTab(selectedTab);
  }

  /**
   * Méthode qui met à jour l'interface visuelle en fonction des informations à présenter
   */
  @Override
  protected void updateUI() {
    // Only defers to the superclass; this screen redraws through updateData.
    super.updateUI();
  }

  // Java class to format values decimal format
  private class MyValueFormatter implements IValueFormatter {
    DecimalFormat mFormat;
    LineChart mChart;

    public MyValueFormatter(LineChart lineChart) {
      mFormat = new DecimalFormat("###,###,###,##0.0");
      mChart = lineChart;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
      String s = mFormat.format(value);
      if (s.endsWith(".0") || s.endsWith(",0")) {
        s = s.substring(0, s.length() - 2);
      }
      return s;
    }
  }

  // Java class to format String from X-Axis marker
  private class MyCustomXAxisValueFormatter implements IAxisValueFormatter {
    @Override
    public String getFormattedValue(float value, AxisBase axis) {
      String stampRep;
      // Truncates the float x to the bucket position it stands for.
      int index = (int) value;
      GregorianCalendar dateCalendar = new GregorianCalendar();
      dateCalendar.setTimeInMillis(WFBLUtils.getDateMillis(oldestTimestamp));
      switch (selectedTab) {
        case 0:
          dateCalendar.add(Calendar.HOUR, index);
          stampRep = new SimpleDateFormat("H", Locale.getDefault()).format(dateCalendar.getTime()) +
              getString(R.string.compactHour).toUpperCase();
          break;
        case 1:
          dateCalendar.add(Calendar.HOUR, index);
          stampRep = new SimpleDateFormat("d MMM", Locale.getDefault()).format(dateCalendar.getTime());
          break;
        case 2:
          dateCalendar.add(Calendar.HOUR, index);
          stampRep = new SimpleDateFormat("d MMM", Locale.getDefault()).format(dateCalendar.getTime());
          break;
        case 3:
          dateCalendar.add(Calendar.MONTH, index);
          stampRep = new SimpleDateFormat("MMM", Locale.getDefault()).format(dateCalendar.getTime());
          break;
        case 4:
          dateCalendar.add(Calendar.YEAR, index);
          stampRep = new SimpleDateFormat("yyyy", Locale.getDefault()).format(dateCalendar.getTime());
          break;
        default:
          stampRep = "";
      }
      return stampRep;
    }

    /**
     * Week and month labels show only the day, so the marker adds the hour, since each point there
     * is one hour. The other tabs reuse the axis label.
     */
    public String getFormattedValueForMarker(float value, AxisBase axis) {
      String stampRep;
      int index = (int) value;
      GregorianCalendar dateCalendar = new GregorianCalendar();
      dateCalendar.setTimeInMillis(WFBLUtils.getDateMillis(oldestTimestamp));
      switch (selectedTab) {
        case 1:
          dateCalendar.add(Calendar.HOUR, index);
          stampRep = new SimpleDateFormat("d MMM H", Locale.getDefault()).format(dateCalendar.getTime())
              + getString(R.string.compactHour).toUpperCase();
          break;
        case 2:
          dateCalendar.add(Calendar.HOUR, index);
          stampRep = new SimpleDateFormat("d MMM H", Locale.getDefault()).format(dateCalendar.getTime())
              + getString(R.string.compactHour).toUpperCase();
          break;
        default:
          stampRep = getFormattedValue(value, axis);
      }
      return stampRep;
    }
  }

  /**
   * Tap marker showing the point's date and formatted value above the touched position.
   */
  public class MyMarkerView extends MarkerView {
    /**
     * Field initializers run after the MarkerView constructor has inflated the layout, so these
     * lookups find children of the marker layout, not of the activity.
     */
    private TextView tvContent = findViewById(R.id.tvContent);
    private TextView tvValue = findViewById(R.id.tvValue);
    private Context context;

    public MyMarkerView(Context context, int layoutResource) {
      super(context, layoutResource);
      this.context = context;
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
      // A new formatter is built on each refresh, so the label always uses the current selectedTab
      // and oldestTimestamp.
      tvContent.setText(new MyCustomXAxisValueFormatter().getFormattedValueForMarker(e.getX(), mChart.getXAxis()));
      // The null ViewPortHandler is never read by MyValueFormatter, so passing it is harmless.
      tvValue.setText(new MyValueFormatter(mChart).getFormattedValue(e.getY(), e, 0, null));

      // this will perform necessary layouting
      super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
      // Centres the marker horizontally and raises it by its height minus 3dp, so its bottom edge
      // sits 3dp below the point. For example, a height of 60px at 3px per dp gives a vertical
      // offset of -51.
      return new MPPointF(-(getWidth() / 2), -((float) getHeight() - Utilitaires.convertDpToPixel(3f, context)));
    }
  }
}
