/*
 * Shows coin statistics as a table: a background task reads the grouping and statistic settings
 * from shared preferences, builds one SQL aggregate query over the current coin filter and turns
 * each result row into a RowState. When two group levels are set, it also inserts a subtotal row
 * after each first-level group, and with any grouping it appends a grand-total row. The UI thread
 * then renders the collected rows into the TableLayout. The same rows list feeds the Excel export,
 * so export needs a finished load. Zooming rescales the text of every cell, and an ad banner
 * follows network state while hints are on.
 */
package com.lormetix.coincollectionmanager;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lormetix.common.AdConfig;
import com.lormetix.common.AndroidUtils;
import com.lormetix.common.ConfirmDialogFragment;
import com.lormetix.common.DateUtils;
import com.lormetix.common.FileUtils;
import com.lormetix.common.FloatUtils;
import com.lormetix.common.OkDialogFragment;
import com.lormetix.common.NetworkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Colour;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StatActivity extends AppCompatActivity {
	/**
	 * Runs the statistics query off the UI thread and fills the activity's rows and resolver
	 * fields, which onPostExecute then renders. The activity is held only weakly, so a pending
	 * task does not keep a closed screen in memory.
	 */
	private static class StatLoadTask extends AsyncTask<Void, Void, Void> 
	{
		private WeakReference<StatActivity> activityRef;
		private StatItemList statQuery;
		/**
		 * Whether a first and a second grouping level are in use; doInBackground sets them and
		 * onPostExecute reads them to decide the group columns.
		 */
		private boolean hasGroup1, hasGroup2;
		private ProgressDialog progressDialog;
		
		private StatLoadTask(StatActivity activity) {
			this.activityRef = new WeakReference<StatActivity>(activity);
		}
		
		/**
		 * Returns null both when the activity has been collected and when it is finishing, so
		 * callers skip work for a screen that is going away.
		 */
		private StatActivity getActivity() {
            StatActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            return activity;
		}

		/**
		 * Builds the query from the saved settings and walks the cursor once, building data rows,
		 * per-group subtotals and the grand total in a single pass.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			final StatActivity activity = getActivity();
			if (activity == null) {
				return null;
			}
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			String group1 = prefs.getString("statGroup1", "");
			FileUtils.logDebug("statGroup1: " + group1);
			String group2 = prefs.getString("statGroup2", "");
			FileUtils.logDebug("statGroup2: " + group2);
			String stat = prefs.getString("statString", "");
			FileUtils.logDebug("statString: " + stat);
			
			CoinFieldRegistry fieldRegistry = (CoinFieldRegistry)activity.database.findTable("coin");
			// An empty string in preferences means no grouping at that level.
			hasGroup1 = group1 != null && !group1.isEmpty();
			hasGroup2 = group2 != null && !group2.isEmpty();

			GroupList groups1 = new GroupList();
			GroupList groups2 = new GroupList();
			/*
			 * zamień grupę druga na grupę 1
			 */
			if (!hasGroup1 && hasGroup2) {
				// Later code assumes a second level exists only together with a first, so a lone
				// second level is promoted.
				hasGroup1 = true;
				hasGroup2 = false;
				group1 = group2;
				group2 = "";
			}
			if (hasGroup1) {
				groups1.parseGroups(group1);
			}
			FileUtils.logDebug("group1: " + groups1.joinCodes());
			if (hasGroup2) {
				groups2.parseGroups(group2);
			}
			FileUtils.logDebug("group2: " + groups2.joinCodes());

			// Entry k holds the position, within that level's columns, of the column whose ids the
			// k-th resolver turns into names. A negative entry means no such column, so that
			// resolver is only created when either level needs it.
			int group1Index[] = groups1.getSpecialIndexes();
			int group2Index[] = groups2.getSpecialIndexes();

			if (group1Index[0] >= 0 || group2Index[0] >= 0) {
				activity.group1Resolver = new RarityStore(activity);
			}

			if (group1Index[1] >= 0 || group2Index[1] >= 0) {
				activity.group2Resolver = new FormList(activity);
			}

			if (group1Index[2] >= 0 || group2Index[2] >= 0) {
				activity.group3Resolver = new ObvToRevTable(activity);
			}

			if (group1Index[3] >= 0 || group2Index[3] >= 0) {
				activity.group4Resolver = new CoinEdgeList(activity);
			}

			statQuery = new StatItemList();
			statQuery.setFromString(stat);
			fieldRegistry.updateStatItems(statQuery);
			FileUtils.logDebug("stat: " + statQuery.toCsv());

			StringBuilder sb = new StringBuilder();
			// Starts at 1 to reserve the final quantity column that is appended after all
			// statistic columns.
			int count = 1;
			List<FieldType> dataTypes = new ArrayList<FieldType>();
			List<Integer> dataFuncs = new ArrayList<Integer>();
			List<Integer> dataPrecisions = new ArrayList<Integer>();

			// Each item adds up to four columns in a fixed order, average, sum, minimum and
			// maximum, tagged with function codes 0 to 3. The header row and the export must
			// follow this same order.
			for (StatItem item : statQuery.getItems()) {
				// An average column is queried as a SUM and divided by the row quantity later.
				// With duplicates shown, each value is weighted by its duplicates count.
				if (item.visible) {
					count++;
					dataTypes.add(item.type);
					dataFuncs.add(0);
					String sumValue = item.code;

					if (CoinFieldRegistry.duplicatesShown) {
						sb.append("SUM(");
						sb.append("duplicates");
						sb.append("*");
						sb.append(sumValue);
						sb.append("),");
					}
					else {
						sb.append("SUM(");
						sb.append(sumValue);
						sb.append("),");
					}
				}
				if (item.enabled) {
					count++;
					dataTypes.add(item.type);
					dataFuncs.add(1);
					String sumValue = item.code;

					// The duplicates column itself is not multiplied by duplicates, which would
					// square it.
					if (CoinFieldRegistry.duplicatesShown && !item.code.equals("duplicates")) {
						sb.append("SUM(");
						sb.append("duplicates");
						sb.append("*");
						sb.append(sumValue);
						sb.append("),");
					}
					else {
						sb.append("SUM(");
						sb.append(sumValue);
						sb.append("),");
					}
				}
				if (item.marked) {
					count++;
					dataTypes.add(item.type);
					dataFuncs.add(2);
					String sumValue = item.code;
					sb.append("MIN(");
					sb.append(sumValue);
					sb.append("),");
				}
				if (item.locked) {
					count++;
					dataTypes.add(item.type);
					dataFuncs.add(3);
					String sumValue = item.code;
					sb.append("MAX(");
					sb.append(sumValue);
					sb.append("),");
				}
			}
			// Function and type of the trailing quantity column; its precision comes from the
			// quantity setting.
			dataFuncs.add(1);
			dataTypes.add(FieldType.ftQuantity);

			for (int i = 0; i < count ; i++) {
				dataPrecisions.add(activity.precisionFor(dataTypes.get(i)));
			}
			// Every earlier aggregate ends with a comma, so this last column closes the list
			// without one.
			if (CoinFieldRegistry.duplicatesShown) {
				sb.append("SUM(");
				sb.append("duplicates");
				sb.append(")");
			}
			else {
				sb.append("COUNT(");
				sb.append("1");
				sb.append(")");
			}

			String filter = fieldRegistry.getSql();
			String statItems = sb.toString();
			sb.setLength(0);

			String query;
			// Example with first level "a" only: SELECT a,SUM(x),COUNT(1) FROM (filter) GROUP BY a
			// ORDER BY a. The ORDER BY keeps equal first-level values adjacent, which the subtotal
			// detection below relies on.
			if (hasGroup1) {
				if (hasGroup2) {
					query = "SELECT " + group1 + "," + group2 + " , " + statItems + " FROM (" + filter + ") GROUP BY " + group1 + "," + group2 + " ORDER BY " + group1 + ", " + group2;
				}
				else {
					query = "SELECT " + group1 + "," + statItems + " FROM (" + filter + ") GROUP BY " + group1 + " ORDER BY " + group1;
				}
			}
			else {
				query = "SELECT " +statItems + " FROM (" + filter + ")";
			}
			Cursor cursor = activity.database.rawQuery(query);
			activity.rows = new ArrayList<RowState>();
			int group1Size = groups1.getSize();
			int group2Size = groups2.getSize();

			FileUtils.logDebug(query);
			// Grand-total row; its group labels are never filled in, and onPostExecute uses that
			// to recognise it.
			RowState allGroups = new RowState(group1Size, group2Size, count, dataFuncs, dataPrecisions, true);
			// previous data row, used to detect a change of the first-level group
			RowState previousRow = new RowState(group1Size, group2Size, count, dataFuncs, dataPrecisions, false);
			// summary row of the current first-level group
			RowState currentGroup = null;
			// valueIndex totals the quantity over all rows and sum2 over the current first-level
			// group; they are the divisors for the averages of the grand total and of the
			// subtotals.
			int valueIndex = 0;
			int sum2 = 0;
			boolean isNextGroup = true;

			// An empty result leaves rows empty, so only the header row is shown.
			if (cursor.moveToFirst()) {
				do {
					RowState rowState = new RowState(group1Size, group2Size, count, dataFuncs, dataPrecisions, false);
					// The last element of rows is always the previous data row here, because a
					// subtotal is added before the current data row, never after it.
					if (hasGroup2 && activity.rows.size() > 0) {
						previousRow = (RowState)activity.rows.get(activity.rows.size() - 1);
						isNextGroup = false;
					}
					// Missing values come back as "-" and are kept; id columns are parsed as long
					// and replaced by the resolved name.
					for (int i = 0; i < group1Size; i++) {
						String value = Database.getStringAtOrDash(cursor, i);
						if (!value.equals("-")) {
							if (group1Index[0] == i) {
								value = activity.group1Resolver.findById(Long.parseLong(value)).name;
							}
							else if (group1Index[1] == i) {
								value = activity.group2Resolver.findById(Long.parseLong(value)).name;
							}
							else if (group1Index[2] == i) {
								value = activity.group3Resolver.findById(Long.parseLong(value)).name;
							}
							else if (group1Index[3] == i) {
								value = activity.group4Resolver.findById(Long.parseLong(value)).name;
							}
							else if (groups1.getGroup(i).key.equalsIgnoreCase("buy_date") || groups1.getGroup(i).key.equalsIgnoreCase("sale_date")) {
								if (!value.isEmpty()) {
									value = DateUtils.formatDate(Database.getDateAt(cursor, i));
								}
							}
						}
						rowState.topLines[i] = value;
						// Any first-level label differing (ignoring case) from the previous row
						// starts a new first-level group.
						if (hasGroup2 && !isNextGroup && !rowState.topLines[i].equalsIgnoreCase(previousRow.topLines[i])) {
							isNextGroup = true;
						}
					}
					for (int i = 0; i < group2Size; i++) {
						// Second-level columns follow the first-level columns in the cursor.
						String value = Database.getStringAtOrDash(cursor, group1Size + i);
						if (!value.equals("-")) {
							if (group2Index[0] == i) {
								value = activity.group1Resolver.findById(Long.parseLong(value)).name;
							}
							else if (group2Index[1] == i) {
								value = activity.group2Resolver.findById(Long.parseLong(value)).name;
							}
							else if (group2Index[2] == i) {
								value = activity.group3Resolver.findById(Long.parseLong(value)).name;
							}
							else if (group2Index[3] == i) {
								value = activity.group4Resolver.findById(Long.parseLong(value)).name;
							}
							else if (groups2.getGroup(i).key.equalsIgnoreCase("buy_date") || groups2.getGroup(i).key.equalsIgnoreCase("sale_date")) {
								if (!value.isEmpty()) {
									value = DateUtils.formatDate(Database.getDateAt(cursor, group1Size + i));
								}
							}
						}
						rowState.bottomLines[i] = value;
					}
					// Closes the previous subtotal: average columns divide the accumulated sums by
					// the group quantity. Example: two rows with summed prices 10 and 30 and
					// quantities 2 and 3 give 40 / 5 = 8.
					if (hasGroup2 && isNextGroup) {
						if (activity.rows.size() > 0 && currentGroup != null) {
							for (int i = 0; i < count; i++) {
								if (dataFuncs.get(i) == 0) {
									currentGroup.values[i] = (float)(sum2 > 0 ? Float.valueOf(activity.roundToDecimals(currentGroup.values[i] / sum2, dataPrecisions.get(i))) : 0);
								}
								else {
									currentGroup.values[i] = (float)currentGroup.values[i];
								}
							}
							activity.rows.add(currentGroup);
						}
						// The new subtotal copies the first-level labels so it displays the group
						// name.
						currentGroup = new RowState(group1Size, group2Size, count, dataFuncs, dataPrecisions, true);
						System.arraycopy(rowState.topLines, 0, currentGroup.topLines, 0, group1Size);
						sum2 = 0;
					}
					// The quantity is the last column: group columns plus statistic columns minus
					// one.
					int qty = cursor.getInt(count + group1Size + group2Size - 1);
					sum2 += qty;
					valueIndex += qty;
					for (int i = 0; i < count; i++) {
						// For an average column the row shows sum divided by quantity, e.g. 25 / 4
						// = 6.25 before rounding. The accumulators receive the undivided sum so
						// group averages stay quantity-weighted.
						float value = (float)(activity.roundScaled(cursor.getFloat(group1Size + group2Size + i), dataPrecisions.get(i)));
						if (dataFuncs.get(i) == 0) {
							rowState.values[i] = (float)(qty > 0 ? Float.valueOf(activity.roundScaled(cursor.getFloat(group1Size + group2Size + i) / qty, dataPrecisions.get(i))) : 0);
						}
						else {
							rowState.values[i] = (float)value;
						}
						// The enabled flag marks a minimum that has not yet received a value, so
						// the first row always sets it.
						if (hasGroup1 && hasGroup2 && currentGroup != null) {
							if (dataFuncs.get(i) == 2) {
								if (currentGroup.enabled[i] || currentGroup.values[i] > value) {
									currentGroup.values[i] = (float)value;
								}
								currentGroup.enabled[i] = false;
							}
							else if (dataFuncs.get(i) == 3) {
								if (currentGroup.values[i] < value) {
									currentGroup.values[i] = (float)value;
								}
							}
							else {
								currentGroup.values[i] += (float)value;
							}
						}
						// The grand total uses the same min, max and sum rules as the subtotals,
						// over every data row.
						if (hasGroup1) {
							if (dataFuncs.get(i) == 2) {
								if (allGroups.enabled[i] || allGroups.values[i] > value) {
									allGroups.values[i] = (float)value;
								}
								allGroups.enabled[i] = false;
							}
							else if (dataFuncs.get(i) == 3) {
								if (allGroups.values[i] < value) {
									allGroups.values[i] = (float)value;
								}
							}
							else {
								allGroups.values[i] += (float)value;
							}
						}
					}
					activity.rows.add(rowState);
					FileUtils.logDebug(rowState.toString());
				} while(cursor.moveToNext());

				// The last subtotal has no following group change to close it, so it is flushed
				// here. The grand total is added only when grouping is used; an ungrouped query
				// yields its single data row alone.
				if (hasGroup1) {
					if (hasGroup2 && currentGroup != null) {
						for (int i = 0; i < count; i++) {
							if (dataFuncs.get(i) == 0) {
								currentGroup.values[i] = (float)(sum2 > 0 ? Float.valueOf(activity.roundToDecimals(currentGroup.values[i] / sum2, dataPrecisions.get(i))) : 0);
							}
							else {
								currentGroup.values[i] = (float)currentGroup.values[i];
							}
						}
						activity.rows.add(currentGroup);
					}
					for (int i = 0; i < count; i++) {
						if (dataFuncs.get(i) == 0) {
							allGroups.values[i] = (float)(valueIndex > 0 ? Float.valueOf(activity.roundToDecimals(allGroups.values[i] / valueIndex, dataPrecisions.get(i))) : 0);
						}
						else {
							allGroups.values[i] = (float)allGroups.values[i];
						}
					}
					activity.rows.add(allGroups);
				}
			}
			cursor.close();

			return null;
		}

		/**
		 * Renders a header row and then one table row per RowState, numbering groups in the label
		 * columns of the summary rows.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			final StatActivity activity = getActivity();
			if (activity == null) {
				return;
			}
			TableRow row = new TableRow(activity);

			if (hasGroup1) {
				activity.addCell(activity, row, activity.getResources().getString(R.string.level1), true, false, false);
			}
			if (hasGroup2) {
				activity.addCell(activity, row, activity.getResources().getString(R.string.level2), true, false, false);
			}
			String avgSymbol = activity.getResources().getString(R.string.stat_avg);
			String sumSymbol = activity.getResources().getString(R.string.stat_sum);
			String minSymbol = activity.getResources().getString(R.string.stat_min);
			String maxSymbol = activity.getResources().getString(R.string.stat_max);

			// Header labels follow the same avg, sum, min, max order used when building the query
			// columns.
			for (StatItem item : statQuery.getItems()) {
				if (item.visible) {
					activity.addCell(activity, row, " " + avgSymbol +" \n " + item.label + " ", true, false, false);
				}
				if (item.enabled) {
					activity.addCell(activity, row, " " + sumSymbol + " \n " + item.label + " ", true, false, false);
				}
				if (item.marked) {
					activity.addCell(activity, row, " " + minSymbol +" \n " + item.label + " ", true, false, false);
				}
				if (item.locked) {
					activity.addCell(activity, row, " " + maxSymbol + " \n " + item.label + " ", true, false, false);
				}
			}
			activity.addCell(activity, row, activity.getResources().getString(R.string.stat_count), true, false, false);
			row.setBackgroundResource(AndroidUtils.getThemeResourceId(activity, R.attr.rect_resource_src));			
			activity.statTable.addView(row);

			// Counters for the summary rows: first-level groups seen, all second-level rows, and
			// second-level rows in the current group.
			int sumGroup1 = 0;
			int sumGroup2Total = 0;
			int sumGroup2Current = 0;
			for (RowState rowState : activity.rows) {
				row = new TableRow(activity);
				if (hasGroup1) {
					// Only the grand total has no first-level label; its first cell shows the
					// number of first-level groups counted so far.
					if (rowState.showIds && rowState.topLines[0] == null) {
						activity.addCell(activity, row, String.valueOf(sumGroup1), true, false, true);
					}
					else {
						String groupName = rowState.topText();
						activity.addCell(activity, row, groupName, true, false, true);
						if (!hasGroup2) {
							sumGroup1++;
						}
					}
				}
				if (hasGroup2) {
					// A subtotal shows how many second-level rows its group had, and the grand
					// total shows the count over all groups. The current counter restarts after
					// each summary row.
					if (rowState.showIds) {
						if (rowState.topLines[0] == null) {
							activity.addCell(activity, row, String.valueOf(sumGroup2Total), true, false, true);
						}
						else {
							activity.addCell(activity, row, String.valueOf(sumGroup2Current), true, false, true);
						}
						sumGroup2Current = 0;
					}
					else {
						sumGroup2Total++;
						sumGroup2Current ++;
						String groupName = rowState.bottomText();
						activity.addCell(activity, row, groupName, true, false, true);
					}
				}
				for (int i = 0; i < rowState.values.length; i++) {
					// The row's ids list supplies the precision passed to formatValue for each
					// value.
					String value = activity.formatValue(rowState.values[i], rowState.ids.get(i));
					activity.addCell(activity, row, " " + value + " ", false, true, rowState.showIds);
				}
				if (rowState.showIds) {
					row.setBackgroundResource(AndroidUtils.getThemeResourceId(activity, R.attr.rect_resource_src));
					if (hasGroup2) {
						// With two levels a first-level group is counted at its subtotal row, not
						// at each data row.
						sumGroup1++;
					}
				}

				activity.statTable.addView(row);
			}
			
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog.dismiss();
            }
		}
		
	    /**
	     * Shows a non-cancelable spinner while the query runs; onPostExecute dismisses it.
	     */
	    @Override
	    protected void onPreExecute() 
	    {
			final StatActivity activity = getActivity();
			if (activity == null) {
				return;
			}

			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(activity.getResources().getString(R.string.load_data_message));
			progressDialog.show();

	        super.onPreExecute();
	    }
	}
	
    /**
     * Double tap cycles the zoom: 0.5 goes to 3.0, 3.0 to 1.0, 1.0 to 0.5, and any other scale
     * jumps to 3.0.
     */
    private class ZoomGestureListener extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (zoomScale == 0.5F) {
            	zoomToMax();
            }
            else if (zoomScale == 3.0F) {
            	zoomReset();
            }
            else if (zoomScale == 1.0F) {
            	zoomToMin();
            }
            else {
            	zoomToMax();
            }
            return true;
        }
    }

	/**
	 * Id-to-name resolvers, created by the load task only when a grouping column needs them;
	 * otherwise null.
	 */
	private RarityStore group1Resolver;
	private FormList group2Resolver;
	private ObvToRevTable group3Resolver;
	private CoinEdgeList group4Resolver;

	private Database database;
	private Preferences settings;
	private AdConfig adConfig;
	private IntentFilter connectivityFilter;
    private BroadcastReceiver connectivityReceiver;
    private PublisherAdView adView;

	private TableLayout statTable;
	/**
	 * Current text scale, kept within 0.5 to 3.0 by setZoom.
	 */
	private float zoomScale = 1.0f;
	/**
	 * Rows built by the load task, including subtotal and grand-total rows, in display order;
	 * reused by the Excel export.
	 */
	private List<RowState> rows;
	private GestureDetector gestureDetector;

	/**
	 * Asks for confirmation and then exports the table to Excel.
	 */
	private void showExportDialog()
	{
		Bundle bundle = new Bundle();
		bundle.putStringArray("string_array", new String[] {
		    getResources().getString(R.string.menu_statistics)
		});
		ExcelExportDialog dialog = new ExcelExportDialog();
		dialog.setArguments(bundle);
		dialog.contentListener = (modalDialog, args) -> exportExcel();
		dialog.show(getSupportFragmentManager(), "excel");
	}
	
	/**
	 * The banner starts visible only when hints are on, a network is available and ads are
	 * enabled; a failed load hides it again.
	 */
	private void setupAdView() {
		adView = (PublisherAdView)findViewById(R.id.adView);
		boolean isConnected = NetworkUtils.isNetworkAvailable(this);
		adView.setVisibility(settings.showHints && isConnected && adConfig.adMobEnabled ? View.VISIBLE : View.GONE);
		adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(errorCode);
            }
            @Override
            public void onAdLoaded() {
                if (settings.showHints && adConfig.adMobEnabled) {
                    adView.setVisibility(View.VISIBLE);                            
                }
                super.onAdLoaded();
            }
		});
		
	}

	/**
	 * Writes one sheet to a new .xls file: headers are copied from the first on-screen table row,
	 * and the body is rebuilt from rows with the same numbering as onPostExecute. Summary rows use
	 * the bold grey format.
	 */
	private void exportExcel() {
		File filename = FileUtils.createXlsFile(this);
		WorkbookSettings workbookSettings = new WorkbookSettings();
		workbookSettings.setLocale(Locale.getDefault());

		try {
			WritableWorkbook workbook = Workbook.createWorkbook(filename, workbookSettings);
			workbook.createSheet(getResources().getString(R.string.menu_statistics), 0);
			WritableSheet sheet = workbook.getSheet(0);
			jxl.format.Border border = jxl.format.Border.ALL;
			jxl.format.BorderLineStyle vAlign = jxl.format.BorderLineStyle.THIN;
			WritableFont itemFont = new WritableFont(WritableFont.TIMES, 12);
			WritableCellFormat itemCellFormat = new WritableCellFormat(itemFont);
			itemCellFormat.setBorder(border, vAlign);
			WritableFont countFont = new WritableFont(WritableFont.TIMES, 12, WritableFont.BOLD);
			WritableCellFormat countCellFormat = new WritableCellFormat(countFont);
			countCellFormat.setBorder(border, vAlign);
			countCellFormat.setBackground(Colour.GREY_25_PERCENT);
			WritableFont headerFont = new WritableFont(WritableFont.TIMES, 14, WritableFont.BOLD);
			WritableCellFormat headerCellFormat = new WritableCellFormat(headerFont);
			headerCellFormat.setBackground(Colour.GREY_25_PERCENT);
			headerCellFormat.setBorder(border, vAlign);
			headerCellFormat.setWrap(true);
			CellView columnFormat = new CellView();
			columnFormat.setAutosize(true);

			// An empty table writes a sheet with no cells.
			if (statTable.getChildCount() > 0) {
				TableRow tableHeader = (TableRow)statTable.getChildAt(0);
				int colMax = tableHeader.getChildCount();
				for (int col = 0; col < colMax; col++) {
					LinearLayout layout = (LinearLayout)tableHeader.getChildAt(col);
					TextView text = (TextView)layout.getChildAt(0);
					if (text != null) {
						CriteriaHelper.addStringCriterion(sheet, col, 0, text.getText().toString(), headerCellFormat);
					}
				}
				if (rows.size() > 0) {
					boolean hasGroup1, hasGroup2;
					// Group levels are inferred from the label array sizes of the first row,
					// because the load task's flags are not stored on the activity.
					hasGroup1 = rows.get(0).topLines.length > 0;
					hasGroup2 = rows.get(0).bottomLines.length > 0;
					int row = 0;
					int offset = 0;
					int sumGroup1 = 0, sumGroup2Total = 0, sumGroup2Current = 0;
					for (RowState rowState : rows) {
						row++;
						offset = 0;
						if (hasGroup1) {
							if (rowState.showIds && rowState.topLines[0] == null) {
								CriteriaHelper.addStringCriterion(sheet, offset, row, String.valueOf(sumGroup1), countCellFormat);
							}
							else {
								if (rowState.showIds) {
									CriteriaHelper.addStringCriterion(sheet, offset, row, rowState.topText(), countCellFormat);
								}
								else {
									CriteriaHelper.addStringCriterion(sheet, offset, row, rowState.topText(), itemCellFormat);
								}
								if (!hasGroup2) {
									sumGroup1++;
								}
							}
							offset ++;
						}
						if (hasGroup2) {
							if (rowState.showIds) {
								if (rowState.topLines[0] == null) {
									CriteriaHelper.addStringCriterion(sheet, offset, row, String.valueOf(sumGroup2Total), countCellFormat);
								}
								else {
									CriteriaHelper.addStringCriterion(sheet, offset, row, String.valueOf(sumGroup2Current), countCellFormat);
								}
								sumGroup2Current = 0;
 							}
							else {
								CriteriaHelper.addStringCriterion(sheet, offset, row, rowState.bottomText(), itemCellFormat);
								sumGroup2Total++;
								sumGroup2Current ++;
							}
							offset++;
						}
						for (int i = 0; i < rowState.values.length; i++) {
							String value = formatValue(rowState.values[i], rowState.ids.get(i));
							if (rowState.showIds) {
								CriteriaHelper.addStringCriterion(sheet, offset, row, value, countCellFormat);
							}
							else {
								CriteriaHelper.addStringCriterion(sheet, offset, row, value, itemCellFormat);
							}
							offset++;
						}

						if (rowState.showIds && hasGroup2) {
							sumGroup1++;
						}
					}
				}
				// Autosizing is applied to as many columns as the header row has.
				for (int col = 0; col < colMax; col++) {
					sheet.setColumnView(col, columnFormat);
				}
			}
			workbook.write();
			workbook.close();
			
			showExportResult(filename.getAbsolutePath());
		} catch (Exception e) {
			// Any failure is only logged, and no result dialog is shown.
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps a field type to its configured number of decimals; other types use 1.
	 */
	private int precisionFor(FieldType type) {
		if (type == FieldType.ftPrice) {
			return settings.pricePrecision;
		}
		else if (type == FieldType.ftQuantity) {
			return settings.quantityPrecision;
		}
		else if (type == FieldType.ftSize) {
			return settings.sizePrecision;
		}
		else if (type == FieldType.ftMass) {
			return settings.massPrecision;
		}
		else if (type == FieldType.ftNominal) {
			return settings.nominalPrecision;
		}
		else {
			return 1;
		}
	}
	
	/**
	 * Starts the background load; the table fills when the task's onPostExecute runs.
	 */
	private void loadStats() {
		StatLoadTask loadTask = new StatLoadTask(this);
		loadTask.execute(new Void[] {});
	}
	
	/**
	 * Called on connectivity changes; it creates the banner lazily and loads an ad only when ads
	 * are enabled.
	 */
	private void refreshAd() {
        if (settings.showHints && NetworkUtils.isNetworkAvailable(this)) {
            if (adView == null) {
                setupAdView();
            }
            if (adConfig.adMobEnabled) {
                FileUtils.logDebug("showAd: adMob");
                adView.setVisibility(View.VISIBLE);
                PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
            else {
                adView.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Steps the scale by 0.2; setZoom clamps the result.
	 */
	public void zoomIn() {
        setZoom(zoomScale + 0.2f);
	}
	
	/**
	 * Settings, locale and theme are applied before super.onCreate so the layout inflates with
	 * them. The connectivity receiver exists only when hints are on.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		settings = Preferences.getInstance();
		settings.refreshLocale(this);
		settings.applyTheme(this);
		adConfig = AdConfig.getInstance();

        if (settings.showHints) {
			connectivityFilter = new IntentFilter();
			connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			connectivityReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action != null && action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
						refreshAd();
					}
				}
			};
        }
		
        database = Database.getInstance(this);

		AndroidUtils.setOrientationMode(this, settings.orientationMode);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stat_activity_view);
		Preferences.setupToolbar(this, getString(R.string.menu_statistics), "", false);
		statTable = (TableLayout)findViewById(R.id.statTable);

		// The load starts as soon as statTable is found, since the task adds its rows there.
		loadStats();
        
        gestureDetector = new GestureDetector(this, new ZoomGestureListener());
        statTable.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch on the table so the double-tap detector sees
				// the full gesture.
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stat_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Releases the ad banner before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_zoom_in:
			zoomIn();
			break;
		case R.id.action_zoom_out:
			zoomOut();
			break;
		case R.id.action_zoom_off:
			zoomReset();
			break;
		case R.id.action_excel:
			showExportDialog();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Unregistering here pairs with the registration in onResume, so the receiver is only active
	 * while the screen is in the foreground.
	 */
	@Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
		}
    }
	
	@Override
    public void onResume() {
        super.onResume();
		if (connectivityReceiver != null) {
			registerReceiver(connectivityReceiver, connectivityFilter);
		}
        if (adView != null) {
            adView.resume();
        }
    }
	
	/**
	 * Double tap and zoom menu items go through setZoom, which also rescales the cell text.
	 */
	public void zoomToMax() {
		setZoom(3.0f);
	}
	
	public void zoomToMin() {
		setZoom(0.5f);		
	}
	
	public void zoomReset() {
		setZoom(1.0f);
	}
	
	public void zoomOut() {
		setZoom(zoomScale - 0.2f);
	}

    /**
     * A negative precision leaves the value unrounded.
     */
    private float roundToDecimals(float d, int c) {
    	if (c >= 0) {
            return FloatUtils.roundFloat(d, c);
    	}
    	else {
    		return d;
    	}
    }
    
    /**
     * Every cell is a LinearLayout wrapping one TextView, as addCell builds it; text size is 14
     * times the scale.
     */
    public void applyTextScale(float scale) {
		int rowsCount = statTable.getChildCount();
		for (int row = 0; row < rowsCount; row ++) {
			TableRow tableRow = (TableRow)statTable.getChildAt(row);
			int colsCount = tableRow.getChildCount();
			for (int col = 0; col < colsCount; col++) {
				LinearLayout ll = (LinearLayout)tableRow.getChildAt(col);
				TextView text = (TextView)ll.getChildAt(0);
				if (text != null) {
					text.setTextSize(14.0f * scale);
				}
			}
		}
    }
    
    /**
     * A negative precision divides by a power of ten and rounds to a whole number, e.g. 1234 with
     * -2 gives 12.
     */
    private float roundScaled(float d, int c) {
    	if (c < 0) {
    		int p = 1;
    		for (int i = 0; i < -c; i++) {
    			p *= 10;
    		}
    		return FloatUtils.roundFloat(d / p, 0);
    	}
    	else {
    		return FloatUtils.roundFloat(d, c);
    	}
    }

    /**
     * A positive precision gives fixed decimals in the default locale; otherwise the value is
     * truncated toward zero, e.g. 12.7 gives "12".
     */
    @SuppressLint("DefaultLocale")
    private String formatValue(float value, int precision) {
    	if (precision > 0) {
    		return String.format("%." + precision + "f", value);
    	}
    	else {
    		return String.format("%d", (long)value);
    	}
    }

    /**
     * Header cells without bold get the framed background; value cells use the counter style, bold
     * on summary rows, aligned to the end.
     */
    private void addCell(Context context, TableRow row, String text, boolean isHeader, boolean alignRight, boolean bold) {
		LinearLayout layout = new LinearLayout(context);
		TableRow.LayoutParams size = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (isHeader && !bold) {
			layout.setBackgroundResource(AndroidUtils.getThemeResourceId(this, R.attr.rect_resource_src));
		}
		row.addView(layout, size);
    	ViewGroup.LayoutParams itemSize = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	TextView cell = new TextView(context);
    	cell.setLayoutParams(itemSize);
    	cell.setText(text);
    	if (isHeader) {
    		setTextStyle(context, cell, R.style.CcmStatHeaderText);
    		cell.setGravity(Gravity.CENTER);
    	}
    	else {
    		if (alignRight) {
    			setTextStyle(context, cell, bold ? R.style.CcmStatCounterBoldText : R.style.CcmStatCounterText);
    		}
    		else {
        		setTextStyle(context, cell, R.style.CcmStatValueText);
    		}
    		cell.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    	}
    	layout.addView(cell);
    }

    /**
     * Clamps the scale to 0.5 to 3.0 before applying it, e.g. 3.1 becomes 3.0.
     */
    public synchronized void setZoom(float scale) {
		zoomScale = Math.max(0.5f, Math.min(scale, 3.0f));
		if (statTable != null) {
			applyTextScale(zoomScale);
		}
    }
    
	/**
	 * Reports the saved path and lets the user open the file.
	 */
	private void showExportResult(String filename) {
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		dialog.setContent(
				getResources().getString(R.string.export_to_excel), 
				getResources().getString(R.string.saved_to_file) + " " +  filename,
				AndroidUtils.getThemeResourceId(this, R.attr.excel_resource_src));
		dialog.setPositiveButtonId(R.string.action_open);
		dialog.contentListener = (modalDialog, args) -> {
			File file = new File(filename);
	        openFile(file);
		};
        dialog.show(getSupportFragmentManager(), "excel");
	}
	
	/**
	 * The MIME type comes from the file extension and falls back to any type.
	 */
	private void openFile(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if(mimeType == null){
            mimeType = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // From Android N on, a FileProvider content URI with a read grant is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Uri uri = androidx.core.content.FileProvider.getUriForFile(this, "com.lormetix.coincollectionmanager.provider", file);
			intent.setDataAndType(uri, mimeType);
		}
			else {
			intent.setDataAndType(Uri.fromFile(file), mimeType);
		}

        // When no app can open the file, a warning dialog is shown instead of crashing.
        try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			OkDialogFragment infoDialog = new OkDialogFragment();
			infoDialog.setContentFromResources(
					R.string.dialog_no_app_title, 
					R.string.dialog_no_app_message,
					AndroidUtils.getThemeResourceId(this, R.attr.warning_resource_src),
					getResources()
					);
			infoDialog.show(getSupportFragmentManager(), "info");
		}
    }

	/**
	 * Below API 23 only the context-taking setTextAppearance overload exists.
	 */
	private void setTextStyle(Context context, TextView textView, int id) {
        if(Build.VERSION.SDK_INT < 23){
        	textView.setTextAppearance(context, id);
        }
        else {
        	textView.setTextAppearance(id);
        }
	}
}
