/*
 * Builds the dialog that edits one catalog filter condition: a read-only value box plus a spinner
 * of conditions, both filled from the FilterFieldItem passed under "field" in the fragment
 * arguments. Tapping the value box opens a picker chosen by the field's type and by the showHints
 * preference. The picker callbacks write display text into value1 and an id or selection string
 * into value2 of that same FilterFieldItem, and put the same text into the box. On OK the
 * arguments bundle is filled with value1, value2 and condition, or with an empty filter, and
 * handed to contentListener; Cancel reports nothing.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

/**
 * A FilterFieldItem must be stored under "field" in the arguments before the dialog is created,
 * because onCreateDialog reads it without a null check. The result is delivered through the
 * contentListener inherited from BaseDialogFragment.
 */
public class EditFilterDialog extends BaseDialogFragment {

	/**
	 * All state for one editing session lives in locals captured by the lambdas below: field,
	 * value and spinner. Picker callbacks mutate field, and the OK handler reads field and the
	 * widgets, so there are no fragment fields to keep in sync.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Context context = getActivity();
		// This same Bundle instance is reused as the result: the OK handler writes value1, value2
		// and condition into it. The bundle passed to contentListener therefore still carries
		// "field" and any other original arguments.
		Bundle args = getArguments();

		// A missing "field" entry is not caught here; it fails at the first access of field below.
		FilterFieldItem field = args.getParcelable("field");

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with a null parent because the view is handed to the AlertDialog through
		// setView below.
		final View dialogLayout = inflater.inflate(R.layout.edit_filter_catalog, null);

		final AlertDialog.Builder editFilterDialog = new AlertDialog.Builder(context);

		String fieldName = field.fieldName;
		// A stored condition of 0 is shown as position 1, because position 0 in the spinner is
		// what the OK handler turns into a cleared filter. For example, a field whose type1 is 0
		// opens with the second entry selected, so pressing OK right away does not silently clear
		// it.
		int condition = field.getType1();
		if (condition == 0)
			condition = 1;
		// value1 is the human-readable text shown in the box. value2 is the matching id string
		// from a single pick, or the "selected" string from a multi-select result.
		String text = field.value1;

		editFilterDialog.setTitle(fieldName);
		editFilterDialog.setView(dialogLayout);

		View.OnClickListener valueOnClickListener = null;

		// Read once, when the dialog is built. When true, single-item pickers store one item and
		// its id. When false, multi-select dialogs are seeded with value2 and return several
		// items. Changing the preference while this dialog is open does not switch the branch.
		boolean showHints = Preferences.getInstance().showHints;

		// At most one branch of this chain assigns valueOnClickListener. A field type not listed
		// leaves it null, so tapping the box opens nothing and only the condition can change.
		if (field.getFieldType().equals(FieldType2.ftCountry)) {
			// Every listener below casts v to TextView. The cast holds because the listener is
			// attached only to the value box found further down.
			valueOnClickListener = showHints ? v -> {
						// The click can arrive after the fragment has been detached. Then
						// getActivity() is null and there is no fragment manager to show the
						// picker on, so the tap is ignored.
						if (getActivity() == null)
							return;
						final CountryDialog dialog = new CountryDialog();
						dialog.setCanceledOnTouchOutside(false);
						// Single pick: value1 gets the item's toString and value2 its id as a
						// decimal string, e.g. id 42 gives "42". A null parcelable leaves both the
						// field and the box unchanged.
						dialog.primaryListener = (dialog1, result) -> {
							CountryItem country = result.getParcelable("country");
							if (country != null) {
								((TextView) v).setText(country.toString());
								field.value1 = country.toString();
								field.value2 = String.valueOf(country.id);
							}
						};
						// This callback resets both values and empties the box. On OK, an empty
						// box clears the filter unless the chosen condition is at position 3 or
						// higher.
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						// The picker is shown on the activity's fragment manager under this tag,
						// not as a child of this dialog fragment.
						dialog.show(getActivity().getSupportFragmentManager(), "get_country_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						final CountryPickerDialog dialog = new CountryPickerDialog();

						// Passes the current value2 to the picker. That is either a "selected"
						// string from an earlier multi-select result or an id from a single pick.
						dialog.setFilter(field.value2);

						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							// The cast requires the array stored under "country" to be a
							// CountryItem[] at runtime. A null array leaves the field and the box
							// unchanged.
							CountryItem[] countries = (CountryItem[]) result.getParcelableArray("country");
							if (countries != null) {
								StringBuilder sbCountries = new StringBuilder();
								for (CountryItem country : countries) {
									// Each item is prefixed with a comma, and the leading comma is
									// cut off afterwards. For example, items A and B build ",A,B",
									// which becomes "A,B".
									sbCountries.append(",").append(country.toString());
								}
								String value = sbCountries.toString();
								// An empty array gives "", which skips the substring and clears
								// the box, while value2 still takes the "selected" string.
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								// value2 is taken as-is from the picker's "selected" string rather
								// than built from the returned items' ids.
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_countries_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftSafety)) {
			// Unlike the country branch, neither safety picker has setCanceledOnTouchOutside
			// called on it here.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						SafetyPicker dialog = new SafetyPicker();
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.primaryListener = (dialog1, result) -> {
							SafetyItem safety = result.getParcelable("safety");
							if (safety != null) {
								((TextView) v).setText(safety.toString());
								field.value1 = safety.toString();
								// The safety item stores rowId in value2, where the country item
								// used id.
								field.value2 = String.valueOf(safety.rowId);
							}
						};
						// Both safety branches register their picker under the same fragment tag.
						dialog.show(getActivity().getSupportFragmentManager(), "get_safety_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						SafetyPickerDialog dialog = new SafetyPickerDialog();
						// The current value2 is passed as the selected ids to start from.
						dialog.setSelectedIds(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							// Reads the "safety" key and joins the items with the same comma
							// scheme as the country branch.
							SafetyItem[] safetys = (SafetyItem[]) result.getParcelableArray("safety");
							if (safetys != null) {
								StringBuilder sbValues = new StringBuilder();
								for (SafetyItem safety : safetys) {
									sbValues.append(",").append(safety.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_safety_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftAlbum)) {
			// The album branches follow the same pattern; the single pick stores rowId.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						AlbumPickerDialog dialog = new AlbumPickerDialog();
						dialog.primaryListener = (dialog1, result) -> {
							AlbumItem album = result.getParcelable("album");
							if (album != null) {
								((TextView) v).setText(album.toString());
								field.value1 = album.toString();
								field.value2 = String.valueOf(album.rowId);
							}
						};
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_album_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						// The multi-select album dialog gets value2 as its selected ids and
						// returns its items under "album".
						AlbumSelectionDialog dialog = new AlbumSelectionDialog();
						dialog.setSelectedIds(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							AlbumItem[] albums = (AlbumItem[]) result.getParcelableArray("album");
							if (albums != null) {
								StringBuilder sbValues = new StringBuilder();
								for (AlbumItem album : albums) {
									sbValues.append(",").append(album.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_albums_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftCategory)) {
			// The category branches match the others; setCanceledOnTouchOutside(false) is called
			// only on the single picker.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						CategoryPickerDialog dialog = new CategoryPickerDialog();
						dialog.setCanceledOnTouchOutside(false);
						dialog.primaryListener = (dialog1, result) -> {
							CategoryItem category = result.getParcelable("category");
							if (category != null) {
								((TextView) v).setText(category.toString());
								field.value1 = category.toString();
								// Category single pick stores rowId as value2.
								field.value2 = String.valueOf(category.rowId);
							}
						};
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_category_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						// The multi-select category dialog reuses the "get_category_view" tag of
						// the single picker.
						CategoryFilterDialog dialog = new CategoryFilterDialog();
						dialog.setSelectedIds(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							CategoryItem[] categorys = (CategoryItem[]) result.getParcelableArray("category");
							if (categorys != null) {
								StringBuilder sbValues = new StringBuilder();
								for (CategoryItem category : categorys) {
									sbValues.append(",").append(category.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_category_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftMetal)) {
			// The metal single pick stores metal.id. Both metal branches use the "get_metal_view"
			// tag.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						MetalPickerDialog dialog = new MetalPickerDialog();
						dialog.setCanceledOnTouchOutside(false);
						dialog.primaryListener = (dialog1, result) -> {
							MetalItem metal = result.getParcelable("metal");
							if (metal != null) {
								((TextView) v).setText(metal.toString());
								field.value1 = metal.toString();
								field.value2 = String.valueOf(metal.id);
							}
						};
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_metal_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						MetalChooseDialog dialog = new MetalChooseDialog();
						// The current value2 is handed over as the selected ids.
						dialog.setSelectedIds(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							MetalItem[] metals = (MetalItem[]) result.getParcelableArray("metal");
							if (metals != null) {
								StringBuilder sbValues = new StringBuilder();
								for (MetalItem metal : metals) {
									sbValues.append(",").append(metal.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_metal_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftMint)) {
			// The mint single picker uses different callback names: itemSelectListener delivers
			// the chosen mint, and allRowsListener clears the value.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						MintPickerDialog dialog = new MintPickerDialog();
						dialog.setCanceledOnTouchOutside(false);
						// The picker's arguments hold a newly constructed CountryItem under
						// "country"; nothing from the field being edited is passed in.
						Bundle args1 = new Bundle();
						args1.putParcelable("country", new CountryItem());
						dialog.setArguments(args1);
						dialog.itemSelectListener = (dialog1, result) -> {
							MintItem mint = result.getParcelable("mint");
							if (mint != null) {
								((TextView) v).setText(mint.toString());
								field.value1 = mint.toString();
								// Mint single pick stores mint.id as value2.
								field.value2 = String.valueOf(mint.id);
							}
						};
						dialog.allRowsListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_mint_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						MintPickerDialog2 dialog = new MintPickerDialog2();
						// setSearchText receives value2, the same string the other multi-select
						// dialogs receive as selected ids.
						dialog.setSearchText(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							MintItem[] mints = (MintItem[]) result.getParcelableArray("mint");
							if (mints != null) {
								StringBuilder sbValues = new StringBuilder();
								for (MintItem mint : mints) {
									sbValues.append(",").append(mint.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_mints_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftMunit)) {
			// The roles are swapped here: pickerListener delivers the chosen unit and
			// allRowsListener clears it. In most branches above pickerListener is the clearing
			// callback, so keep this in mind when editing.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						CatalogFragment dialog = new CatalogFragment();
						dialog.setCanceledOnTouchOutside(false);
						// Like the mint picker, it receives a newly constructed CountryItem under
						// "country" as its arguments.
						Bundle args1 = new Bundle();
						args1.putParcelable("country", new CountryItem());
						dialog.setArguments(args1);
						dialog.pickerListener = (dialog1, result) -> {
							MunitItem munit = result.getParcelable("munit");
							if (munit != null) {
								((TextView) v).setText(munit.toString());
								field.value1 = munit.toString();
								field.value2 = String.valueOf(munit.id);
							}
						};
						dialog.allRowsListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_munit_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						MunitSelectDialog dialog = new MunitSelectDialog();
						// setFilterText receives value2 from an earlier pick.
						dialog.setFilterText(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							// Reads the "munit" key and joins the items with the same comma scheme
							// as the other multi-select branches.
							MunitItem[] munits = (MunitItem[]) result.getParcelableArray("munit");
							if (munits != null) {
								StringBuilder sbValues = new StringBuilder();
								for (MunitItem munit : munits) {
									sbValues.append(",").append(munit.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_munits_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftRegion)) {
			// The region single picker also gets a newly constructed CountryItem argument; a pick
			// stores region.id.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						RegionDialog dialog = new RegionDialog();
						dialog.setCanceledOnTouchOutside(false);
						Bundle args1 = new Bundle();
						args1.putParcelable("country", new CountryItem());
						dialog.setArguments(args1);
						dialog.primaryListener = (dialog1, result) -> {
							RegionItem region = result.getParcelable("region");
							if (region != null) {
								((TextView) v).setText(region.toString());
								field.value1 = region.toString();
								field.value2 = String.valueOf(region.id);
							}
						};
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_region_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						RegionPickerDialog dialog = new RegionPickerDialog();
						// setFilter receives value2, as in the country multi-select branch.
						dialog.setFilter(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							RegionItem[] regions = (RegionItem[]) result.getParcelableArray("region");
							if (regions != null) {
								StringBuilder sbValues = new StringBuilder();
								for (RegionItem region : regions) {
									sbValues.append(",").append(region.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_regions_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftSeries)) {
			// The series single picker gets the same CountryItem argument as the region and mint
			// pickers; a pick stores series.rowId.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						SeriesListDialog dialog = new SeriesListDialog();
						dialog.setCanceledOnTouchOutside(false);
						Bundle args1 = new Bundle();
						args1.putParcelable("country", new CountryItem());
						dialog.setArguments(args1);
						dialog.primaryListener = (dialog1, result) -> {
							SeriesItem series = result.getParcelable("series");
							if (series != null) {
								((TextView) v).setText(series.toString());
								field.value1 = series.toString();
								field.value2 = String.valueOf(series.rowId);
							}
						};
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_series_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						SeriesPickerDialog dialog = new SeriesPickerDialog();
						dialog.setSelectedIds(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							// The array local is named series, so the loop variable is serie.
							// value1 and value2 are built as in the other branches.
							SeriesItem[] series = (SeriesItem[]) result.getParcelableArray("series");
							if (series != null) {
								StringBuilder sbValues = new StringBuilder();
								for (SeriesItem serie : series) {
									sbValues.append(",").append(serie.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_seriess_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftPlace)) {
			// The place single pick stores place.id; the multi-select dialog receives value2 as
			// its selected ids.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						PlaceSelectDialog dialog = new PlaceSelectDialog();
						dialog.setCanceledOnTouchOutside(false);
						dialog.primaryListener = (dialog1, result) -> {
							PlaceItem place = result.getParcelable("place");
							if (place != null) {
								((TextView) v).setText(place.toString());
								field.value1 = place.toString();
								field.value2 = String.valueOf(place.id);
							}
						};
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_place_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						PlaceFilterDialog dialog = new PlaceFilterDialog();
						dialog.setSelectedIds(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							// Reads the "place" key and joins the items with the same comma
							// scheme.
							PlaceItem[] places = (PlaceItem[]) result.getParcelableArray("place");
							if (places != null) {
								StringBuilder sbValues = new StringBuilder();
								for (PlaceItem place : places) {
									sbValues.append(",").append(place.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_places_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftCatalog)) {
			// The catalog single pick stores catalog.rowId. The multi-select catalog dialog gets
			// value2 through setSearchText.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						CatalogPickerDialog dialog = new CatalogPickerDialog();
						dialog.setCanceledOnTouchOutside(false);
						dialog.primaryListener = (dialog1, result) -> {
							CatalogItem catalog = result.getParcelable("catalog");
							if (catalog != null) {
								((TextView) v).setText(catalog.toString());
								field.value1 = catalog.toString();
								field.value2 = String.valueOf(catalog.rowId);
							}
						};
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_catalog_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						CatalogMultiSelectDialog dialog = new CatalogMultiSelectDialog();
						dialog.setSearchText(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							// Reads the "catalog" key and joins the items with the same comma
							// scheme.
							CatalogItem[] catalogs = (CatalogItem[]) result.getParcelableArray("catalog");
							if (catalogs != null) {
								StringBuilder sbValues = new StringBuilder();
								for (CatalogItem catalog : catalogs) {
									sbValues.append(",").append(catalog.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_catalogs_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftStatus)) {
			// The status single pick stores status.rowId. The multi-select status dialog gets
			// value2 through setFilterText.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						StatusPickerDialog dialog = new StatusPickerDialog();
						dialog.setCanceledOnTouchOutside(false);
						dialog.primaryListener = (dialog1, result) -> {
							StatusItem status = result.getParcelable("status");
							if (status != null) {
								((TextView) v).setText(status.toString());
								field.value1 = status.toString();
								field.value2 = String.valueOf(status.rowId);
							}
						};
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_status_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						StatusMultiSelectDialog dialog = new StatusMultiSelectDialog();
						dialog.setFilterText(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							// Reads the "status" key and joins the items with the same comma
							// scheme.
							StatusItem[] statuss = (StatusItem[]) result.getParcelableArray("status");
							if (statuss != null) {
								StringBuilder sbValues = new StringBuilder();
								for (StatusItem status : statuss) {
									sbValues.append(",").append(status.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_statuses_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftEdge)) {
			// The edge single picker does not have setCanceledOnTouchOutside called on it; a pick
			// stores edge.id.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						EdgeListDialog dialog = new EdgeListDialog();
						dialog.primaryListener = (dialog1, result) -> {
							EdgeItem edge = result.getParcelable("edge");
							if (edge != null) {
								((TextView) v).setText(edge.toString());
								field.value1 = edge.toString();
								field.value2 = String.valueOf(edge.id);
							}
						};
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_edge_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						EdgePickerDialog dialog = new EdgePickerDialog();
						// The current value2 is handed over as the selected ids.
						dialog.setSelectedIds(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							EdgeItem[] edges = (EdgeItem[]) result.getParcelableArray("edge");
							if (edges != null) {
								StringBuilder sbValues = new StringBuilder();
								for (EdgeItem edge : edges) {
									sbValues.append(",").append(edge.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_edges_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftForm)) {
			// The form single pick stores form.id. The multi-select form dialog takes value2
			// through setSelectedForms.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						FormPickerDialog dialog = new FormPickerDialog();
						dialog.primaryListener = (dialog1, result) -> {
							FormItem form = result.getParcelable("form");
							if (form != null) {
								((TextView) v).setText(form.toString());
								field.value1 = form.toString();
								field.value2 = String.valueOf(form.id);
							}
						};
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_form_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						FormSelectDialog dialog = new FormSelectDialog();
						dialog.setSelectedForms(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							FormItem[] forms = (FormItem[]) result.getParcelableArray("form");
							if (forms != null) {
								StringBuilder sbValues = new StringBuilder();
								for (FormItem form : forms) {
									sbValues.append(",").append(form.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_forms_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftObvToRev)) {
			// The bundle key for this type is "obv_to_rev", with underscores, in both branches.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						ObvToRevPickerDialog dialog = new ObvToRevPickerDialog();
						dialog.primaryListener = (dialog1, result) -> {
							ObvToRevItem obvToRev = result.getParcelable("obv_to_rev");
							if (obvToRev != null) {
								((TextView) v).setText(obvToRev.toString());
								field.value1 = obvToRev.toString();
								// The single pick stores obvToRev.id as value2.
								field.value2 = String.valueOf(obvToRev.id);
							}
						};
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_obv_to_rev_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						ObvToRevSelectionDialog dialog = new ObvToRevSelectionDialog();
						// The current value2 is handed over as the selected ids.
						dialog.setSelectedIds(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							ObvToRevItem[] obvToRevs = (ObvToRevItem[]) result.getParcelableArray("obv_to_rev");
							if (obvToRevs != null) {
								StringBuilder sbValues = new StringBuilder();
								for (ObvToRevItem obvToRev : obvToRevs) {
									sbValues.append(",").append(obvToRev.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_obv_to_revs_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftRarity)) {
			// The rarity single pick stores rarity.id; the multi-select dialog receives value2 as
			// its selected ids.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						RarityPickerDialog dialog = new RarityPickerDialog();
						dialog.primaryListener = (dialog1, result) -> {
							RarityItem rarity = result.getParcelable("rarity");
							if (rarity != null) {
								((TextView) v).setText(rarity.toString());
								field.value1 = rarity.toString();
								field.value2 = String.valueOf(rarity.id);
							}
						};
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_rarity_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						RarityFilterDialog dialog = new RarityFilterDialog();
						dialog.setSelectedIds(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							// Reads the "rarity" key and joins the items with the same comma
							// scheme.
							RarityItem[] rarities = (RarityItem[]) result.getParcelableArray("rarity");
							if (rarities != null) {
								StringBuilder sbValues = new StringBuilder();
								for (RarityItem rarity : rarities) {
									sbValues.append(",").append(rarity.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_rarities_view");
					};
		} else if (field.getFieldType().equals(FieldType2.ftRuler)) {
			// The ruler single picker also receives a newly constructed CountryItem under
			// "country"; a pick stores ruler.rowId.
			valueOnClickListener = showHints ? v -> {
						if (getActivity() == null)
							return;
						RulerPickerDialog dialog = new RulerPickerDialog();
						dialog.setCanceledOnTouchOutside(false);
						Bundle args1 = new Bundle();
						args1.putParcelable("country", new CountryItem());
						dialog.setArguments(args1);
						dialog.primaryListener = (dialog1, result) -> {
							RulerItem ruler = result.getParcelable("ruler");
							if (ruler != null) {
								((TextView) v).setText(ruler.toString());
								field.value1 = ruler.toString();
								field.value2 = String.valueOf(ruler.rowId);
							}
						};
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_ruler_view");
					} :
					v -> {
						if (getActivity() == null)
							return;
						// The multi-select ruler dialog gets value2 as its selected ids and
						// returns its items under "ruler".
						RulerPickerDialog2 dialog = new RulerPickerDialog2();
						dialog.setSelectedIds(field.value2);
						dialog.pickerListener = (dialog1, result) -> {
							field.value1 = "";
							field.value2 = "";
							((TextView) v).setText("");
						};
						dialog.contentListener = (dialog1, result) -> {
							RulerItem[] rulers = (RulerItem[]) result.getParcelableArray("ruler");
							if (rulers != null) {
								StringBuilder sbValues = new StringBuilder();
								for (RulerItem ruler : rulers) {
									sbValues.append(",").append(ruler.toString());
								}
								String value = sbValues.toString();
								if (!value.isEmpty()) value = value.substring(1);
								((TextView) v).setText(value);
								field.value1 = value;
								field.value2 = result.getString("selected");
							}
						};
						dialog.show(getActivity().getSupportFragmentManager(), "get_rulers_view");
					};
		}

		// The box starts with value1 from the incoming field. Every picker callback updates the
		// box text and field.value1 together, so the two stay equal until OK.
		TextView value = dialogLayout.findViewById(R.id.editFilterValue);
		value.setText(text);
		// With no key listener the box takes no typed input, so its text changes only through the
		// picker callbacks above.
		value.setKeyListener(null);

		// This is the only place the branch's listener is used. When it is null, the box keeps its
		// initial text and opens nothing.
		value.setOnClickListener(valueOnClickListener);

		Spinner spinner = dialogLayout.findViewById(R.id.editFilterCondition);
		// The spinner positions must line up with the checks made on OK: position 0 means no
		// filter, and positions 3 and up are kept even with an empty value.
		String[] items = context.getResources().getStringArray(R.array.filter_catalog_conditions);
		SimpleSpinnerAdapter adapter = new SimpleSpinnerAdapter(context, items);
		spinner.setAdapter(adapter);
		// Selects the stored condition, with 0 already replaced by 1 above.
		spinner.setSelection(condition);

		// Cancel has no listener: the dialog closes and contentListener is not called, so changes
		// the pickers made to field are not reported.
		editFilterDialog.setNegativeButton(android.R.string.cancel, null);

		editFilterDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {
			// When no contentListener is set, OK just closes the dialog and the choice is not
			// delivered anywhere.
			if (contentListener != null) {
				// The check uses the displayed text, while the result carries field.value1 and
				// value2. The picker callbacks set the text and value1 to the same string, so the
				// two agree.
				String valueText = value.getText().toString();
				// Examples: condition 2 with "A" in the box keeps the filter; condition 2 with an
				// empty box clears it; condition 4 with an empty box keeps it with empty value1
				// and value2; condition 0 clears it whatever the box holds.
				int selectedCondition = spinner.getSelectedItemPosition();
				// Conditions from position 3 on are kept even without a value; otherwise an empty value clears the filter
				if (selectedCondition != 0 && (!valueText.isEmpty() || selectedCondition >= 3)) {
					args.putString("value1", field.value1);
					args.putString("value2", field.value2);
					args.putInt("condition", selectedCondition);
				} else {
					// Cleared result: empty values and condition 0, no matter what the pickers
					// stored in field.
					args.putString("value1", "");
					args.putString("value2", "");
					args.putInt("condition", 0);
				}
				// The args bundle, now holding the result next to "field", goes to the listener
				// along with the dialog interface.
				contentListener.onPositiveClick(dialog, args);
			}
		});

		return (AlertDialog) editFilterDialog.create();
	}

}
