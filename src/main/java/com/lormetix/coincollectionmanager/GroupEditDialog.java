/*
 * Lets the user choose new values for a fixed set of coin fields and returns which of them to
 * apply. The fields are country and, unless the dialog is limited to country, category, status,
 * album, metal and catalog. onCreateDialog inflates the group_edit layout and reads the country
 * argument into countryOnly. It creates one default item per field and wires each edit button to
 * open a picker, which writes its choice back into that item and into the button label. onStart
 * runs after onCreateDialog and replaces the OK handling. A click with nothing checked leaves the
 * dialog open; otherwise a Bundle of check flags and chosen ids goes to contentListener before the
 * dialog is dismissed.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

public class GroupEditDialog extends BaseDialogFragment {
	/**
	 * When empty, the default menu_edit title is used as the dialog is built; setDialogTitle sets
	 * it.
	 */
	private String title = "";

	private CheckBox countryCheck, categoryCheck, statusCheck, albumCheck, metalCheck, catalogCheck;
	private CountryItem countryItem;
	private CategoryItem categoryItem;
	private StatusItem statusItem;
	private AlbumItem albumItem;
	private MetalItem metalItem;
	private CatalogItem catalogItem;

	/**
	 * Set from the country argument. When true, only the country controls are wired, and the other
	 * CheckBox and item fields stay null.
	 */
	private boolean countryOnly = false;

	@Override
	public void onStart() {
		super.onStart();
		AlertDialog d = (AlertDialog) getDialog();
		if (d != null) {
			//the dialog stays open until at least one field is checked
			d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
				// Without a listener the dialog just closes and no result is built.
				if (contentListener == null) {
					d.dismiss();
					return;
				}

				// changed starts from the country box alone, and the other boxes are consulted
				// only while it is false.
				boolean changed = countryCheck.isChecked();
				// The other boxes are read only outside country-only mode, because their fields
				// are never assigned in that mode and reading them would throw
				// NullPointerException.
				if (!changed && !countryOnly) {
					changed = categoryCheck.isChecked() || statusCheck.isChecked()
							|| albumCheck.isChecked()
							|| metalCheck.isChecked()
							|| catalogCheck.isChecked();
				}

				if (!changed) {
					return;
				}

				// Each field gets a flag key ending in an underscore, saying whether to apply it,
				// and a key holding the chosen id; a checked country picked with id 5 gives
				// country_ = true and country = 5.
				android.os.Bundle resultBundle = new android.os.Bundle();
				resultBundle.putBoolean("country_", countryCheck.isChecked());
				// countryItem is non-null here because onCreateDialog creates it and runs before
				// onStart.
				resultBundle.putLong("country", countryItem.id);

				if (!countryOnly) {
					resultBundle.putBoolean("category_", categoryCheck.isChecked());
					resultBundle.putBoolean("status_", statusCheck.isChecked());
					resultBundle.putBoolean("album_", albumCheck.isChecked());
					resultBundle.putBoolean("metal_", metalCheck.isChecked());
					resultBundle.putBoolean("catalog_", catalogCheck.isChecked());
					resultBundle.putLong("category", categoryItem.rowId);
					resultBundle.putLong("status", statusItem.rowId);
					resultBundle.putLong("album", albumItem.rowId);
					resultBundle.putLong("metal", metalItem.id);
					resultBundle.putLong("catalog", catalogItem.rowId);
				}

				// The result is delivered before the explicit dismiss; the dismiss call is needed
				// because this listener replaces the button's default closing.
				contentListener.onPositiveClick(d, resultBundle);
				d.dismiss();
			});
		}
	}

	@Override
	public Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		final Context c = getActivity();
		Preferences p = Preferences.getInstance();

		View itemView = ((LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.group_edit, null);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c);
		
		if (!title.isEmpty()) {
			dialogBuilder.setTitle(title);
		} else {
			dialogBuilder.setTitle(R.string.menu_edit);
		}

		// A fresh default item is made for each build, and only the picker callbacks below change
		// it.
		countryItem = new CountryItem();
		android.os.Bundle args = getArguments();
		// A missing arguments Bundle, or one without the country key, gives false.
		countryOnly = (args != null) ? args.getBoolean("country") : false;

		countryCheck = itemView.findViewById(R.id.checkCountry);
		// In country-only mode the box starts checked, so OK succeeds without further input.
		countryCheck.setChecked(countryOnly);
		Button countryButton = itemView.findViewById(R.id.btnEditCountry);
		countryButton.setOnClickListener(view1 -> {
			// getActivity() is dereferenced to open the picker, so the click is ignored when it returns
			// null.
			if (getActivity() == null) {
				return;
			}
			CountryDialog contents = new CountryDialog();
			contents.setCancelable(false);
			// The picker returns its choice as a Parcelable under country. It is copied into the
			// existing countryItem, so the object read when OK is pressed stays the same, and the
			// clicked button shows the new value.
			contents.primaryListener = (dialog, bundle) -> {
				CountryItem item = (CountryItem)bundle.getParcelable("country");
				if (item != null) {
					countryItem.copyFrom(item);
					Button d = (Button)view1;
					d.setText(countryItem.toString());
					d.invalidate();
				}
			};
			// Clearing the picker's filter resets the field to a default CountryItem and relabels
			// the button.
			contents.clearFilterListener = () -> {
				countryItem.copyFrom(new CountryItem());
				Button d = (Button)view1;
				d.setText(countryItem.toString());
			};
			contents.show(getActivity().getSupportFragmentManager(), "get_country_view");
		});
	
		if (!countryOnly) {
			// These five items are created only outside country-only mode, which matches the
			// countryOnly guards in onStart.
			statusItem = new StatusItem();
			categoryItem = new CategoryItem();
			albumItem = new AlbumItem();
			metalItem = new MetalItem();
			catalogItem = new CatalogItem();

			// Each CheckBox is looked up even when its group stays hidden, so the OK check can
			// read all of them without meeting a null field.
			categoryCheck = itemView.findViewById(R.id.checkCategory);
			if (CoinFieldRegistry.categoryShown) {
				// With hints on, every click on the box unchecks it again and calls
				// Preferences.showLimitedInfo instead.
				if (p.showHints) {
					categoryCheck.setOnClickListener(view1 -> {
						categoryCheck.setChecked(false);
						Preferences.showLimitedInfo(getActivity());
					});
				}
				Button categoryButton = (Button)itemView.findViewById(R.id.btnEditCategory);
				categoryButton.setOnClickListener(view1 -> {
					if (getActivity() == null) {
						return;
					}
					CategoryPickerDialog contents = new CategoryPickerDialog();
					contents.setCancelable(false);
					contents.primaryListener = (dialog, bundle) -> {
						CategoryItem item = (CategoryItem)bundle.getParcelable("category");
						if (item != null) {
							categoryItem.copyFrom(item);
							Button d = (Button)view1;
							d.setText(categoryItem.toString());
						}
					};
					// dialogRef does the reset here that clearFilterListener does for countries:
					// it puts back a default item and relabels the button.
					contents.dialogRef = () -> {
						categoryItem.copyFrom(new CategoryItem());
						Button d = (Button)view1;
						d.setText(categoryItem.toString());
					};
					contents.show(getActivity().getSupportFragmentManager(), "get_category_view");
				});
				// A group becomes visible only when its registry flag is set.
				itemView.findViewById(R.id.groupCategory).setVisibility(View.VISIBLE);
			}

			statusCheck = itemView.findViewById(R.id.checkStatus);
			if (CoinFieldRegistry.statusShown) {
				if (p.showHints) {
					statusCheck.setOnClickListener(view1 -> {
						statusCheck.setChecked(false);
						Preferences.showLimitedInfo(getActivity());
					});
				}
				Button statusButton = itemView.findViewById(R.id.btnEditStatus);
				statusButton.setOnClickListener(view1 -> {
					if (getActivity() == null) {
						return;
					}
					StatusPickerDialog contents = new StatusPickerDialog();
					contents.setCancelable(false);
					contents.primaryListener = (dialog, bundle) -> {
						StatusItem item = (StatusItem)bundle.getParcelable("status");
						if (item != null) {
							statusItem.copyFrom(item);
							Button d = (Button)view1;
							d.setText(statusItem.toString());
						}
					};
					contents.dialogRef = () -> {
						statusItem.copyFrom(new StatusItem());
						Button d = (Button)view1;
						d.setText(statusItem.toString());
					};
					contents.show(getActivity().getSupportFragmentManager(), "get_status_view");
				});
				itemView.findViewById(R.id.groupStatus).setVisibility(View.VISIBLE);
			}

			albumCheck = itemView.findViewById(R.id.checkAlbum);
			// Album has no registry flag, so its group is always shown outside country-only mode.
			if (p.showHints) {
				albumCheck.setOnClickListener(view12 -> {
					albumCheck.setChecked(false);
					Preferences.showLimitedInfo(getActivity());
				});
			}
			Button albumButton = (Button)itemView.findViewById(R.id.btnEditAlbum);
			albumButton.setOnClickListener(view12 -> {
				if (getActivity() == null) {
					return;
				}
				AlbumPickerDialog contents = new AlbumPickerDialog();
				contents.setCancelable(false);
				contents.primaryListener = (dialog, bundle) -> {
					AlbumItem item = (AlbumItem)bundle.getParcelable("album");
					if (item != null) {
						albumItem.copyFrom(item);
						Button d = (Button)view12;
						d.setText(albumItem.toString());
					}
				};
				contents.dialogRef = () -> {
					albumItem.copyFrom(new AlbumItem());
					Button d = (Button)view12;
					d.setText(albumItem.toString());
				};
				contents.show(getActivity().getSupportFragmentManager(), "get_album_view");
			});
			itemView.findViewById(R.id.groupAlbum).setVisibility(View.VISIBLE);
			
			metalCheck = itemView.findViewById(R.id.checkMetal);
			if (CoinFieldRegistry.metalShown) {
				if (p.showHints) {
					metalCheck.setOnClickListener(view1 -> {
						metalCheck.setChecked(false);
						Preferences.showLimitedInfo(getActivity());
					});
				}
				Button metalButton = (Button)itemView.findViewById(R.id.btnEditMetal);
				metalButton.setOnClickListener(view1 -> {
					if (getActivity() == null) {
						return;
					}
					MetalPickerDialog contents = new MetalPickerDialog();
					contents.setCancelable(false);
					contents.primaryListener = (dialog, bundle) -> {
						MetalItem item = (MetalItem)bundle.getParcelable("metal");
						if (item != null) {
							metalItem.copyFrom(item);
							Button d = (Button)view1;
							d.setText(metalItem.toString());
						}
					};
					contents.dialogRef = () -> {
						metalItem.copyFrom(new MetalItem());
						Button d = (Button)view1;
						d.setText(metalItem.toString());
					};
					contents.show(getActivity().getSupportFragmentManager(), "get_metal_view");
				});
				itemView.findViewById(R.id.groupMetal).setVisibility(View.VISIBLE);
			}

			catalogCheck = itemView.findViewById(R.id.checkCatalog);
			if (CoinFieldRegistry.catalogShown) {
				if (p.showHints) {
					catalogCheck.setOnClickListener(view1 -> {
						catalogCheck.setChecked(false);
						Preferences.showLimitedInfo(getActivity());
					});
				}
				Button catalogButton = (Button)itemView.findViewById(R.id.btnEditCatalog);
				catalogButton.setOnClickListener(view1 -> {
					if (getActivity() == null) {
						return;
					}
					CatalogPickerDialog contents = new CatalogPickerDialog();
					contents.setCancelable(false);
					contents.primaryListener = (dialog, bundle) -> {
						CatalogItem item = (CatalogItem)bundle.getParcelable("catalog");
						if (item != null) {
							catalogItem.copyFrom(item);
							Button d = (Button)view1;
							d.setText(catalogItem.toString());
						}
					};
					contents.dialogRef = () -> {
						catalogItem.copyFrom(new CatalogItem());
						Button d = (Button)view1;
						d.setText(catalogItem.toString());
					};
					contents.show(getActivity().getSupportFragmentManager(), "get_catalog_view");
				});
				itemView.findViewById(R.id.groupCatalog).setVisibility(View.VISIBLE);
			}
		}

		// The OK button gets a null listener here. Its handling is installed in onStart() so that a
		// click can keep the dialog open.
		dialogBuilder.setView(itemView);
		dialogBuilder.setPositiveButton(android.R.string.ok, null);
		dialogBuilder.setNegativeButton(android.R.string.cancel, null);
		
		final AlertDialog editDialog = dialogBuilder.create();

		//resize the dialog when the soft keyboard is shown
		Window dialogWindow = editDialog.getWindow();
		if (dialogWindow != null) {
			dialogWindow.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		return editDialog;
	}

	/**
	 * The title is stored for the next build and also applied at once when getDialog() is non-null.
	 */
	public void setDialogTitle(String title) {
		this.title = title;
		if (getDialog() != null) {
			getDialog().setTitle(title);
		}
	}

}
