/*
 * Holds app settings in one lazily created instance from getInstance, while the unit strings,
 * negativeSuffix and a few flags are static and shared by the static formatting helpers. The
 * formatters turn numbers and text into display labels, appending the current unit strings and
 * returning empty output for zero or missing values. The other helpers check for camera and
 * image-picker apps, show info and delete dialogs, apply locale and theme, set up the toolbar and
 * validate names. The dialog helpers cast the Context to FragmentActivity, so they need an
 * activity of that type.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.lormetix.common.AndroidUtils;
import com.lormetix.common.ConfirmDialogFragment;
import com.lormetix.common.PositiveDialogListener;
import com.lormetix.common.ResourceUtils;

import java.util.Locale;
import java.util.Set;

public class Preferences {

   // Общие настройки
   static boolean premiumActive     = false;
   static boolean adsEnabled        = false;
   static boolean largeScreen    = false;

   boolean initialized;

   private CountryItem countryItem;
   private AlbumItem albumItem;
   /**
    * Unit labels appended after a space by formatLength, formatMass, formatPrice and
    * formatPieceCount; an empty unit leaves a trailing space that those methods trim.
    */
   static String lengthUnit = "";
   static String massUnit = "";
   static String currencyUnit = "";
   static String numberUnit = "";
   /**
    * Appended after negative years in joinDescription and formatFullLabel, and after the magnitude
    * in formatSignedInt.
    */
   static String negativeSuffix = "";

   static boolean firstRun          = true;
   /**
    * Multiplier in getScaledRowHeight; until it is set it is 0, so the scaled height is 0.
    */
   int rowScale;

   public boolean showHints   = true;
   boolean sortAscending      = true;
   int sortMode               = 1;
   public int displayMode     = 0;
   boolean hideEmpty          = false;
   int sortField              = 0;

   int languageIndex          = 0;
   public int themeMode       = 1;

   int columnCount            = 1;
   int orientationMode              = 1;
   boolean customPhotoSelector         = true;

   String defaultPhotosPath           = "";

   /**
    * Selects the icon size in getIconSize and the row height in getRowHeight.
    */
   int sizeMode               = 3;
   int showDescription           = 2;

   int mainSide           = 1;
   int importFormat           = 1;

   /**
    * Поля для быстрого ввода
    */
   int[] quickFieldIds;

   /**
    * Picks one of five styles in applyTheme; 3 is also the fallback for unknown values.
    */
   int themeIndex             = 3;

   int pricePrecision              = 0;
   int quantityPrecision               = 0;

   int sizePrecision            = 2;
   int massPrecision            = 2;

   int nominalPrecision              = 0;

   boolean autoBackup         = true;

   // Актуальные данные

   /**
    * открытый альбом
    */
   String fieldsToPrint = "";
   boolean isDirty      = false;
   boolean notifications = true;

   FilterItem primaryFilter;
   FilterItem secondaryFilter;

   // AdMob consent
   com.google.ads.consent.ConsentStatus consentStatus = com.google.ads.consent.ConsentStatus.UNKNOWN;
   boolean adsRequested = false;

   private static Preferences instance = null;

   /**
    * Synchronized so concurrent first calls cannot create two instances; every later call returns
    * the same object.
    */
   public static synchronized Preferences getInstance() {
      if (instance == null)
         instance = new Preferences();

      return instance;
   }

   /**
    * Checks whether any activity handles ACTION_IMAGE_CAPTURE; when none does, an info dialog is
    * shown and false is returned, so callers should start the camera only on true.
    */
   static boolean hasCameraApp(Context context) {
      //Проверка. Если камера не определена, сообщаем об этой ошибке
      PackageManager packageManager = context.getPackageManager();
      Intent test = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
      boolean result = packageManager.queryIntentActivities(test, 0).size() > 0;
      if (!result) {
         com.lormetix.common.OkDialogFragment dialog = new com.lormetix.common.OkDialogFragment();
         dialog.setContentFromResources(R.string.dialog_no_camera_title,
               R.string.dialog_no_camera_message,
               AndroidUtils.getThemeResourceId(context, R.attr.info_resource_src), context.getResources());
         dialog.show(((FragmentActivity)context).getSupportFragmentManager(), "info");
      }
      return result;
   }

   static boolean hasPickImageApp(Context context) {
      //проверка есть ли приложение для выбора изображения.
      PackageManager packageManager = context.getPackageManager();
      Intent test = new Intent(Intent.ACTION_PICK);
      test.setType("image/*");
      boolean result = packageManager.queryIntentActivities(test, 0).size() > 0;
      if (!result) {
         com.lormetix.common.OkDialogFragment dialog = new com.lormetix.common.OkDialogFragment();
         dialog.setContentFromResources(R.string.dialog_no_media_title,
               R.string.dialog_no_media_message,
               AndroidUtils.getThemeResourceId(context, R.attr.info_resource_src), context.getResources());
         dialog.show(((FragmentActivity)context).getSupportFragmentManager(), "info");
      }
      return result;
   }

   /**
    * lang_values and lang_names must be parallel arrays: the position whose value equals
    * languageIndex as text selects the locale name at the same position, and no match falls back
    * to position 0. The locale becomes the JVM default and is pushed into the context's resources.
    */
   void applyLocale(Context context) {
      //установка локали для всего приложения
      String[] langNamesArr = context.getResources().getStringArray(R.array.lang_names);
      String[] langValuesArr = context.getResources().getStringArray(R.array.lang_values);
      String currentLanguageValue = String.valueOf(languageIndex);
      int i = 0;
      for (int j = 0; j < langValuesArr.length; j++) {
         if (langValuesArr[j].equals(currentLanguageValue)) {
            i = j;
            break;
         }
      }
      Locale locale = new Locale(langNamesArr[i]);
      Locale.setDefault(locale);
      Configuration config = new Configuration();
      config.locale = locale;
      Resources res = context.getResources();
      res.updateConfiguration(config, res.getDisplayMetrics());
   }

   /**
    * Maps the configured language to an index (ru 1, es 2, de 3, uk 4, fr 5, pl 6, anything else
    * 0) and, when it differs from languageIndex, reapplies the stored locale. E.g. languageIndex 1
    * with a configuration of "en" gives newIndex 0, so applyLocale runs with index 1.
    */
   public void refreshLocale(Context context) {
      //установка локали для всего приложения
      String lang = context.getResources().getConfiguration().locale.getLanguage();
      int newIndex = 0;
      if (lang.equalsIgnoreCase("ru")) {
         newIndex = 1;
      } else if (lang.equalsIgnoreCase("es")) {
         newIndex = 2;
      } else if (lang.equalsIgnoreCase("de")) {
         newIndex = 3;
      } else if (lang.equalsIgnoreCase("uk")) {
         newIndex = 4;
      } else if (lang.equalsIgnoreCase("fr")) {
         newIndex = 5;
      } else if (lang.equalsIgnoreCase("pl")) {
         newIndex = 6;
      }
      if (languageIndex != newIndex) {
         applyLocale(context);
      }
   }

   /**
    * themeMode 1 selects the light family and any other value the dark family; within a family
    * themeIndex 1, 2, 4 and 5 pick their styles and every other value picks style 3. setTheme
    * affects only views inflated afterwards, so call this before setting content.
    */
   public void applyTheme(Context context) {
      if (themeMode == 1) {
         //light theme
         switch (themeIndex) {
            case 1:
               context.setTheme(R.style.AppLightTheme1);
               break;
            case 2:
               context.setTheme(R.style.AppLightTheme2);
               break;
            case 4:
               context.setTheme(R.style.AppLightTheme4);
               break;
            case 5:
               context.setTheme(R.style.AppLightTheme5);
               break;
            default:
               context.setTheme(R.style.AppLightTheme3);
               break;
         }
      } else {
         //dark theme
         switch (themeIndex) {
            case 1:
               context.setTheme(R.style.AppDarkTheme1);
               break;
            case 2:
               context.setTheme(R.style.AppDarkTheme2);
               break;
            case 4:
               context.setTheme(R.style.AppDarkTheme4);
               break;
            case 5:
               context.setTheme(R.style.AppDarkTheme5);
               break;
            default:
               context.setTheme(R.style.AppDarkTheme3);
               break;
         }
      }
   }

   /**
    * сообщение "недоступно в ограниченной версии"
    * @param context контекст
    */
   static void showLimitedInfo(Context context) {
      com.lormetix.common.OkDialogFragment dialog = new com.lormetix.common.OkDialogFragment();
      dialog.setContentFromResources(R.string.app_name,
            R.string.info_limited_message,
            AndroidUtils.getThemeResourceId(context, R.attr.info_resource_src), context.getResources());
      dialog.show(((FragmentActivity)context).getSupportFragmentManager(), "info");
   }

   /**
    * Проверка на возможность удаления и запрос на удаление
    * @param context контекст
    * @param canDelete возможно ли удаление результата
    * @param showWarning показывать ли предупреждение
    * @param listener обработчик подтверждения
    */
   public static void confirmDelete(Context context, boolean canDelete, boolean showWarning, PositiveDialogListener listener) {
      // With both flags set the user only sees the cannot-delete info dialog and the listener is
      // not used. Otherwise a confirmation dialog gets the listener as its contentListener, with
      // the delete warning added before the question when canDelete is true.
      if (canDelete && showWarning) {
         com.lormetix.common.OkDialogFragment dialog = new com.lormetix.common.OkDialogFragment();
         dialog.setContentFromResources(R.string.info_cant_delete_title,
               R.string.info_delete_message,
               AndroidUtils.getThemeResourceId(context, R.attr.warning_resource_src), context.getResources());
         dialog.show(((FragmentActivity)context).getSupportFragmentManager(), "info");
      } else {
         //Спрашиваем, удалять или нет
         ConfirmDialogFragment dialog = new ConfirmDialogFragment();
         if (canDelete) {
            Resources resources = context.getResources();
            String message = resources.getString(R.string.info_delete_message) + ".\n" +
                  resources.getString(R.string.shure_qry);
            dialog.setContent(resources.getString(R.string.menu_delete), message,
                  AndroidUtils.getThemeResourceId(context, R.attr.warning_resource_src));
         } else {
            dialog.setContentFromResources(R.string.menu_delete,
                  R.string.shure_qry,
                  AndroidUtils.getThemeResourceId(context, R.attr.warning_resource_src), context.getResources());
         }
         dialog.contentListener = listener;
         dialog.show(((FragmentActivity)context).getSupportFragmentManager(), "query");
      }
   }

   static String formatLength(double length) {
      StringBuilder sb = new StringBuilder();
      // Zero, negative and NaN lengths give an empty string. trim drops the trailing space when
      // lengthUnit is empty.
      if (length > 0) {
         sb.append(ResourceUtils.formatNumber(length, 0));
         sb.append(" ").append(lengthUnit);
      }
      return sb.toString().trim();
   }

   /**
    * Same rule as formatLength: only a positive mass gets a number and massUnit.
    */
   static String formatMass(double mass) {
      StringBuilder sb = new StringBuilder();
      if (mass > 0) {
         sb.append(ResourceUtils.formatNumber(mass, 0));
         sb.append(" ").append(massUnit);
      }
      return sb.toString().trim();
   }

   /**
    * Returns the label and the feature as a two-element array. A nonzero year wins over the metal,
    * which shows only when the year is 0; a negative year keeps its sign and the suffix follows
    * with no space, e.g. "X" and -50 give "X -50" then negativeSuffix.
    */
   static String[] joinDescription(String country, int year, String metalStr,
                                     String description, String feature) {
      //форматируем описание, добавляя год выпуска или материал
      StringBuilder sb1 = new StringBuilder();
      sb1.append(country);
      if (year != 0) {
         sb1.append(" ").append(year);
         if (year < 0)
            sb1.append(negativeSuffix);
      } else if (!TextUtils.isEmpty(metalStr))
         sb1.append(" ").append(metalStr);

      if ((description != null) && (!TextUtils.isEmpty(description)))
         sb1.append(" ").append(description);

      // A null feature becomes "", so the second element is never null.
      String feature1 = feature == null || feature.isEmpty() ? "" : feature;

      return new String[]{sb1.toString(), feature1};
   }

   static String formatPieceCount(String value) {
      StringBuilder sb = new StringBuilder();
      // Non-numeric input yields "" because the parse failure is swallowed. Leading zeros drop,
      // e.g. "007" becomes "7" followed by numberUnit.
      if (!TextUtils.isEmpty(value)) {
         try {
            sb.append(Integer.parseInt(value));
            sb.append(" ").append(numberUnit);
         } catch (Exception e) {
         }
      }
      return sb.toString().trim();
   }

   /**
    * sizeMode 1 to 4 give 300, 500, 800 and 1200; any other value gives 500, and the default
    * sizeMode 3 gives 800.
    */
   int getIconSize() {
      switch (sizeMode) {
         case 1:
            return 300;
         case 2:
            return 500;
         case 3:
            return 800;
         case 4:
            return 1200;
         default:
            return 500;
      }
   }

   /**
    * Zero gives ""; a positive number is printed as is; a negative one prints its magnitude, a
    * space and negativeSuffix, e.g. -12 gives "12 " followed by the suffix.
    */
   static String formatSignedInt(int number) {
      if (number == 0) {
         return "";
      } else {
         StringBuilder sb = new StringBuilder();
         if (number >= 0) {
            sb.append(number);
         } else {
            sb.append(-number).append(" ").append(negativeSuffix);
         }
         return  sb.toString();
      }
   }

   // Null-safe string join с пробелом
   static String joinNonEmpty(String first, String second) {
      // The space follows first, so ("a", "") gives "a " with a trailing space, while ("", "b")
      // gives "b".
      StringBuilder sb = new StringBuilder();
      if (!TextUtils.isEmpty(first)) {
         sb.append(first).append(" ");
      }
      if (!TextUtils.isEmpty(second)) {
         sb.append(second);
      }
      return sb.toString();
   }

   /**
    * Non-positive prices give ""; otherwise the formatted number and currencyUnit.
    */
   static String formatPrice(double price) {
      StringBuilder sb = new StringBuilder();
      if (price > 0) {
         sb.append(ResourceUtils.formatNumber(price, 0));
         sb.append(" ").append(currencyUnit);
      }
      return sb.toString().trim();
   }

   @SuppressWarnings("SameParameterValue")
   private int getRowHeight(String mode) {
      switch (sizeMode) {
         case 1:
            return 120;
         case 3:
            return 180;
         case 4:
            return 220;
         default:
            return 150;
      }
   }

   @SuppressWarnings("SameParameterValue")
   private CountryItem getOrCreateCountry(boolean createIfMissing) {
      if (createIfMissing && countryItem == null) {
         countryItem = new CountryItem();
      }
      return countryItem;
   }

   /**
    * Builds the label like joinDescription, then adds the place after a comma, e.g. ("X", 1990,
    * "m", "d", "p") gives "X 1990 d, p", the metal dropped because the year is nonzero.
    */
   static String formatFullLabel(String country, int year, String metal, String description, String place) {
      // Полная подпись: страна + год + описание + местонахождение
      StringBuilder sb = new StringBuilder();
      sb.append(country);
      if (year != 0) {
         sb.append(" ").append(year);
         if (year < 0)
            sb.append(negativeSuffix);
      } else if (!TextUtils.isEmpty(metal)) {
         sb.append(" ").append(metal);
      }

      if (description != null && !description.isEmpty()) {
         sb.append(" ").append(description);
      }

      if (place != null && !place.isEmpty()) {
         sb.append(", ").append(place);
      }

      return sb.toString();
   }

   CountryItem getCountry() {
      return getOrCreateCountry(true);
   }

   /**
    * Puts right first and wraps left in parentheses only when left is non-empty, e.g. ("A", "B")
    * gives "B (A)"; a null right is appended as "null".
    */
   static String formatWithParen(String left, String right) {
      StringBuilder sb = new StringBuilder();
      sb.append(right);
      if (!TextUtils.isEmpty(left)) {
         sb.append(" (").append(left).append(")");
      }

      return sb.toString();
   }

   /**
    * Reads trimmed text from an EditText or Button; any other view counts as empty. An empty name
    * shows a toast built from invalid_name and the field label and returns false, moving focus
    * back only for an EditText.
    */
   public static boolean validateName(Context context, View view, int nameResId) {
      String name;
      boolean isEditText = view instanceof EditText;
      if (isEditText) {
         name = ((EditText) view).getText().toString().trim();
      } else if (view instanceof Button) {
         name = ((Button) view).getText().toString().trim();
      } else {
         name = "";
      }

      if (name.isEmpty()) {
         Resources resources = context.getResources();
         ToastUtil.showToast(context,
               resources.getString(R.string.invalid_name, resources.getString(nameResId)),
               Toast.LENGTH_SHORT);
         if (isEditText) {
            view.requestFocus();
         }
         return false;
      }
      return true;
   }

   /**
    * Needs a toolbar holding title and subtitle TextViews. The action bar's own title is cleared
    * so only these show; in portrait the album name joins the title after a comma, while in
    * landscape it goes to the subtitle.
    */
   public static void setupToolbar(AppCompatActivity activity, CharSequence title, CharSequence albumName, boolean showBackButton) {
      Toolbar toolbar = activity.findViewById(R.id.toolbar);
      activity.setSupportActionBar(toolbar);
      ActionBar actionBar = activity.getSupportActionBar();
      if (actionBar != null) {
         // идентификаторы ресурсов иконки навигации
         actionBar.setHomeAsUpIndicator(showBackButton ? 2131230910 : 2131230748);
         actionBar.setDisplayHomeAsUpEnabled(true);
         boolean isPortrait = ResourceUtils.isPortraitRotation(activity);

         actionBar.setTitle((CharSequence) null);
         TextView titleText = toolbar.findViewById(R.id.title);
         TextView albumText = toolbar.findViewById(R.id.subtitle);

         boolean hasAlbum = !TextUtils.isEmpty(albumName);

         if (isPortrait) {
            // портрет
            albumText.setVisibility(View.GONE);
            if (hasAlbum) {
               titleText.setText(title + ", " + albumName);
            } else {
               titleText.setText(title);
            }
         } else {
            // альбом
            if (hasAlbum) {
               albumText.setVisibility(View.VISIBLE);
               albumText.setText(albumName);
               titleText.setText(title);
            } else {
               albumText.setVisibility(View.GONE);
               titleText.setText(title);
            }
         }
      }
   }

   /**
    * E.g. sizeMode 3 and rowScale 2 give 180 * 2 = 360.
    */
   int getScaledRowHeight(String mode) {
      return getRowHeight(mode) * rowScale;
   }

   /**
    * Index 0 is always 0 and stored ids fill positions 1 onward in the set's iteration order, e.g.
    * {"4", "7"} may give [0, 4, 7]; no stored set gives [0]. A non-numeric entry throws
    * NumberFormatException.
    */
   void loadQuickFields(SharedPreferences settings) {
      Set<String> fieldSet = settings.getStringSet("quick_fields", null);
      if (fieldSet == null) {
         quickFieldIds = new int[1];
      } else {
         quickFieldIds = new int[fieldSet.size() + 1];
         int i = 1;
         for (String s : fieldSet) {
            quickFieldIds[i++] = Integer.parseInt(s);
         }
      }
      quickFieldIds[0] = 0;
   }

   /**
    * Returns null when no album exists and createIfMissing is false.
    */
   AlbumItem getAlbum(boolean createIfMissing) {
      if (createIfMissing && albumItem == null) {
         albumItem = new AlbumItem();
      }
      return albumItem;
   }

   @SuppressWarnings("UnusedReturnValue")
   AlbumItem getAlbumDefault() {
      return getAlbum(true);
   }

}
