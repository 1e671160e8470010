/*
 * Holds one coin record as plain scalar fields plus seventeen related lookup objects, and moves it
 * between the database, Android parcels and the filter code. A coin can be built from explicit
 * values, where each lookup holds only its id. It can also be built from a joined database row,
 * where most lookups also get their names from that row. writeToParcel and the private parcel
 * constructor are a matched pair and must handle fields in the same order. getColumnValue maps a
 * filter field name to the matching value, so filtering code can read any column by name.
 */
package com.lormetix.coincollectionmanager;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

class CoinItem implements Parcelable {
	
	long id;
	String name;
	int year; 
	/**
	 * Read from the s_year column; virtual1 passes it to Preferences.joinDescription together with
	 * year.
	 */
	String sYear;         
	String chars;         
	int fromYear;
	int toYear;           
	long circulation;     
	String edgeInscription; 
	String metalProbe;   
	double mass;          
	String description;   
	double diameter;      
	String duplicates;    
	double nominal; 
	double width;         
	double height;        
	double thickness;     
	double buyPrice;       
	double salePrice;     
	double price;          
	long buyDate;          
	long addDate;          
	long saleDate;         
	/**
	 * Image strings for the two sides; obverseIsLink and reverseIsLink below hold a separate flag
	 * for each one.
	 */
	String obverse;         
	String reverse;         
	boolean obverseIsLink;
	boolean reverseIsLink;
	String catalogNum;  
	String link;         


	/**
	 * Lookups. The explicit constructor creates a new instance for each that holds only an id,
	 * while the cursor constructor also fills in names for most of them.
	 */
	CountryItem country;
	MunitItem munit;
	MintItem mint;
	RegionItem region;
	SeriesItem series;
	RulerItem ruler;
	CategoryItem category;
	EdgeItem edge;
	FormItem form;
	MetalItem metal;
	ObvToRevItem obvToRev;
	PlaceItem place;
	RarityItem rarity;
	SafetyItem safety;
	StatusItem status;
	AlbumItem album;
	CatalogItem catalog;
	
	/**
	 * Passes zero or empty values for everything except the edge, form, obvToRev and rarity ids,
	 * which start at -1. These are the same four lookups that the cursor constructor builds from
	 * an id alone.
	 */
	CoinItem() {
		this(0, "", 0, "", 0, 0, 0, "", "", 0, "", 0, "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", "", 
		     0, 0, 0, 0, 0, 0, 0, -1, -1, 0, -1, 0, -1, 0, 0, 0, 0, "", "", 0, "", false, false);
	}
	
	/**
	 * Copies each scalar argument into its field and wraps each lookup id in a new item built from
	 * that id alone. Lookup names therefore stay empty here; CountryItem(long), for example, sets
	 * name and description to empty strings. The argument order differs from the field order:
	 * nominal, sYear and the two link flags come last.
	 */
	public CoinItem(long id, String name, int year, String chars, int fromYear, int toYear, 
			  long circulation, String edgeInscription, String metalProbe,
			  double mass, String description, double diameter, String duplicates,
			  double width, double height, double thickness, double buyPrice, 
			  double salePrice, double price, long buyDate, long addDate, long saleDate,
			  String obverseImage, String reverseImage, 
			  long countryId, long munitId, long mintId, long regionId, long seriesId, 
			  long rulerId, long categoryId, long edgeId, long formId, long metalId, 
			  long obvToRevId, long placeId, long rarityId, long safetyId, long statusId, 
			  long albumId, long catalogId, String catalogNum, String link, double nominal, 
			  String sYear, boolean obvLink, boolean revLink) {
		super();
		this.id = id;
		this.name = name;
		this.year = year;
		this.chars = chars;
		this.fromYear = fromYear;
		this.toYear = toYear;
		this.circulation = circulation;
		this.edgeInscription = edgeInscription;
		this.metalProbe = metalProbe;
		this.mass = mass;
		this.description = description;
		this.diameter = diameter;
		this.duplicates = duplicates;
		this.width = width;
		this.height = height;
		this.thickness = thickness;
		this.buyPrice = buyPrice;
		this.salePrice = salePrice;
		this.price = price;
		this.buyDate = buyDate;
		this.addDate = addDate;
		this.saleDate = saleDate;
		this.sYear = sYear;
		// obverseImage and reverseImage are stored as obverse and reverse, and obvLink and revLink
		// set the matching IsLink flags.
		this.obverse = obverseImage;
		this.reverse = reverseImage;
		this.obverseIsLink = obvLink;
		this.reverseIsLink = revLink;

		this.country = new CountryItem(countryId); 
		this.munit = new MunitItem(munitId);
		this.mint = new MintItem(mintId);
		this.region = new RegionItem(regionId);
		this.series = new SeriesItem(seriesId);
		this.ruler = new RulerItem(rulerId);
		this.category = new CategoryItem(categoryId);
		this.edge = new EdgeItem(edgeId);
		this.form = new FormItem(formId);
		this.metal = new MetalItem(metalId);
		this.obvToRev = new ObvToRevItem(obvToRevId);
		this.place = new PlaceItem(placeId);
		this.rarity = new RarityItem(rarityId);
		this.safety = new SafetyItem(safetyId);
		this.status = new StatusItem(statusId);
		this.album = new AlbumItem(albumId);
		this.catalog = new CatalogItem(catalogId);
		this.catalogNum = catalogNum;
		this.link = link;
		this.nominal = nominal;
	}

	/**
	 * Builds a coin from the cursor's current row, so the caller must position the cursor first.
	 * Plain fields come from unprefixed column names. Lookup names come from columns whose names
	 * each table's key helper builds from a base name such as name, so the query must supply the
	 * joined columns under those names.
	 */
	CoinItem(Cursor cursor) {

		super();
		this.id = Database.getLongColumn(cursor, "_id");
		this.name = Database.getStringColumn(cursor, "name");
		this.year = Database.getIntColumn(cursor, "year");
		this.chars = Database.getStringColumn(cursor, "chars");
		this.fromYear = Database.getIntColumn(cursor, "from_year");
		this.toYear = Database.getIntColumn(cursor, "to_year");
		this.circulation = Database.getLongColumn(cursor, "circulation");
		this.edgeInscription = Database.getStringColumn(cursor, "edge_inscription");
		this.metalProbe = Database.getStringColumn(cursor, "metal_probe");
		this.mass = Database.getDoubleColumn(cursor, "mass");
		this.description = Database.getStringColumn(cursor, "description");
		this.diameter = Database.getDoubleColumn(cursor, "diameter");
		this.duplicates = Database.getStringColumn(cursor, "duplicates");
		// The column is spelled nominali, and getColumnValue uses that same spelling as the filter
		// name.
		this.nominal = Database.getDoubleColumn(cursor, "nominali");
		this.width = Database.getDoubleColumn(cursor, "width");
		this.height = Database.getDoubleColumn(cursor, "height");
		this.thickness = Database.getDoubleColumn(cursor, "thickness");
		this.buyPrice = Database.getDoubleColumn(cursor, "buy_price");
		this.salePrice = Database.getDoubleColumn(cursor, "sale_price");
		this.price = Database.getDoubleColumn(cursor, "price");
		this.buyDate = Database.getLongColumn(cursor, "buy_date");
		this.addDate = Database.getLongColumn(cursor, "add_date");
		this.saleDate = Database.getLongColumn(cursor, "sale_date");
		this.obverse = Database.getStringColumn(cursor, "obverse");
		this.reverse = Database.getStringColumn(cursor, "reverse");
		this.sYear = Database.getStringColumn(cursor, "s_year");

		// Album is the only lookup here whose second text value comes from an img column; the
		// others read name plus, at most, one more text column.
		this.album = new AlbumItem(Database.getLongColumn(cursor, "album"), 
								   Database.getStringColumn(cursor, AlbumTable.toAlbumKey("name")), 
				                   Database.getStringColumn(cursor, AlbumTable.toAlbumKey("img")));
		// Must be built before munit, mint, region, series and ruler, because those read
		// this.country's id, name and description. Moving this below them would hit a null
		// country.
		this.country = new CountryItem(Database.getLongColumn(cursor, "country"), 
								   	   Database.getStringColumn(cursor, CountryTable.buildCountryKey("name")), 
				                   	   Database.getStringColumn(cursor, CountryTable.buildCountryKey("description")));
		this.safety = new SafetyItem(Database.getLongColumn(cursor, "safety"), 
				   				     Database.getStringColumn(cursor, SafetyTable.safetyKey("name")), 
				   				     Database.getStringColumn(cursor, SafetyTable.safetyKey("name_long")));
		this.metal = new MetalItem(Database.getLongColumn(cursor, "metal"), 
				                   Database.getStringColumn(cursor, MetalTable.prefixKey("name")), 
			   			           Database.getStringColumn(cursor, MetalTable.prefixKey("short_name")));
	
		// Place, catalog, status and category each take only an id and one name column from the
		// row.
		this.place = new PlaceItem(Database.getLongColumn(cursor, "place"), 
			                       Database.getStringColumn(cursor, PlaceTable.placeKey("name")));
	
		this.catalog = new CatalogItem(Database.getLongColumn(cursor, "catalog"), 
				                       Database.getStringColumn(cursor, CatalogTable.tableNameFor("name")));
	
		this.status = new StatusItem(Database.getLongColumn(cursor, "status"), 
                                     Database.getStringColumn(cursor, StatusTable.toStatusKey("name")));

		this.category = new CategoryItem(Database.getLongColumn(cursor, "category"), 
				                         Database.getStringColumn(cursor, CategoryTable.categoryKey("name")));
	
		// country-dependent items share the coin's country data
		this.munit = new MunitItem(Database.getLongColumn(cursor, "munit"), 
                                   Database.getStringColumn(cursor, MunitTable.munitColumn("name")),
                                   "",
                                   this.country.id,
                                   this.country.name,
                                   this.country.description);
		
		// Mint, region and series take the same country triple as munit, but without the extra
		// empty string that munit and ruler receive as their third argument.
		this.mint = new MintItem(Database.getLongColumn(cursor, "mint"), 
                                 Database.getStringColumn(cursor, MintList.mintKey("name")),
                                 this.country.id,
                                 this.country.name,
                                 this.country.description);
		
		this.region = new RegionItem(Database.getLongColumn(cursor, "region"), 
                                     Database.getStringColumn(cursor, RegionTable.regionKey("name")),
                                     this.country.id,
                                     this.country.name,
                                     this.country.description);
		
		this.series = new SeriesItem(Database.getLongColumn(cursor, "series"), 
                                     Database.getStringColumn(cursor, SeriesTable.withSeriesPrefix("name")),
                                     this.country.id,
                                     this.country.name,
                                     this.country.description);
		
		this.ruler = new RulerItem(Database.getLongColumn(cursor, "ruler"), 
                                   Database.getStringColumn(cursor, RulerTable.prefixedName("name")),
                                   "",
                                   this.country.id,
                                   this.country.name,
                                   this.country.description);
		
		// Form, rarity, edge and obvToRev are built from their ids only, so their names are never
		// read from this row.
		this.form = new FormItem(Database.getLongColumn(cursor, "form"));
		this.rarity = new RarityItem(Database.getLongColumn(cursor, "rarity"));
		this.edge = new EdgeItem(Database.getLongColumn(cursor, "edge"));
		this.obvToRev = new ObvToRevItem(Database.getLongColumn(cursor, "obv_to_rev"));

		this.catalogNum = Database.getStringColumn(cursor, "catalog_num");
		this.link = Database.getStringColumn(cursor, "link");
		
		// Only a stored 1 counts as true; any other value gives false.
		this.obverseIsLink = Database.getIntColumn(cursor, "obverse_is_link")==1;
		this.reverseIsLink = Database.getIntColumn(cursor, "reverse_is_link")==1;
		
	}

	/**
	 * Returns only the bare name, without the year, country or any other field.
	 */
	public String toString() {
		return name;		
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Booleans arrive as ints, where
	 * only 1 means true. Adding, removing or reordering a field on one side without the other
	 * shifts every later read and corrupts the object.
	 */
	private CoinItem(Parcel parcel) {

		id = parcel.readLong();
		name = parcel.readString();
		year = parcel.readInt();  
		sYear = parcel.readString();         
		chars = parcel.readString();         
		fromYear = parcel.readInt();
		toYear = parcel.readInt();           
		circulation = parcel.readLong();     
		edgeInscription = parcel.readString(); 
		metalProbe = parcel.readString();   
		mass = parcel.readDouble();          
		description = parcel.readString();   
		diameter = parcel.readDouble();      
		duplicates = parcel.readString();    
		nominal = parcel.readDouble();
		width = parcel.readDouble();         
		height = parcel.readDouble();        
		thickness = parcel.readDouble();     
		buyPrice = parcel.readDouble();      
		salePrice = parcel.readDouble();     
		price = parcel.readDouble();         
		buyDate = parcel.readLong();         
		addDate = parcel.readLong();         
		saleDate = parcel.readLong();        
		obverse = parcel.readString();       
		reverse = parcel.readString();       
		obverseIsLink = parcel.readInt() == 1;
		reverseIsLink = parcel.readInt() == 1;
		catalogNum = parcel.readString();  
		link = parcel.readString();        
		
		// Lookups come after all scalars in the fixed order album, obvToRev, place, rarity,
		// safety, status, catalog, category, country, edge, form, metal, mint, munit, region,
		// series, ruler. Each is read with its own class's loader so readParcelable can find that
		// class's CREATOR.
		album = (AlbumItem) parcel.readParcelable(AlbumItem.class.getClassLoader());
		obvToRev = (ObvToRevItem) parcel.readParcelable(ObvToRevItem.class.getClassLoader());
		place = (PlaceItem) parcel.readParcelable(PlaceItem.class.getClassLoader());
		rarity = (RarityItem) parcel.readParcelable(RarityItem.class.getClassLoader());
		safety = (SafetyItem) parcel.readParcelable(SafetyItem.class.getClassLoader());
		status = (StatusItem) parcel.readParcelable(StatusItem.class.getClassLoader());
		catalog = (CatalogItem) parcel.readParcelable(CatalogItem.class.getClassLoader());
		category = (CategoryItem) parcel.readParcelable(CategoryItem.class.getClassLoader());
		country = (CountryItem) parcel.readParcelable(CountryItem.class.getClassLoader());
		edge = (EdgeItem) parcel.readParcelable(EdgeItem.class.getClassLoader());
		form = (FormItem) parcel.readParcelable(FormItem.class.getClassLoader());
		metal = (MetalItem) parcel.readParcelable(MetalItem.class.getClassLoader());
		mint = (MintItem) parcel.readParcelable(MintItem.class.getClassLoader());
		munit = (MunitItem) parcel.readParcelable(MunitItem.class.getClassLoader());
		region = (RegionItem) parcel.readParcelable(RegionItem.class.getClassLoader());
		series = (SeriesItem) parcel.readParcelable(SeriesItem.class.getClassLoader());
		ruler = (RulerItem) parcel.readParcelable(RulerItem.class.getClassLoader());
		
	}
	
	/**
	 * Returns 0 because nothing written here is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the scalars first, with booleans as 1 or 0, then the seventeen lookups through
	 * writeParcelable. The same flags are passed on so each lookup writes itself under them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeLong(id);
		dest.writeString(name);
		dest.writeInt(year);
		dest.writeString(sYear);
		dest.writeString(chars);
		dest.writeInt(fromYear);
		dest.writeInt(toYear);
		dest.writeLong(circulation);
		dest.writeString(edgeInscription);
		dest.writeString(metalProbe);
		dest.writeDouble(mass);
		dest.writeString(description);
		dest.writeDouble(diameter);
		dest.writeString(duplicates);
		dest.writeDouble(nominal);
		dest.writeDouble(width);
		dest.writeDouble(height);
		dest.writeDouble(thickness);
		dest.writeDouble(buyPrice);
		dest.writeDouble(salePrice);
		dest.writeDouble(price);
		dest.writeLong(buyDate);
		dest.writeLong(addDate);
		dest.writeLong(saleDate);
		dest.writeString(obverse);
		dest.writeString(reverse);
		dest.writeInt(obverseIsLink ? 1 : 0);
		dest.writeInt(reverseIsLink ? 1 : 0);
		dest.writeString(catalogNum);
		dest.writeString(link);
		dest.writeParcelable(album, flags);
		dest.writeParcelable(obvToRev, flags);
		dest.writeParcelable(place, flags);
		dest.writeParcelable(rarity, flags);
		dest.writeParcelable(safety, flags);
		dest.writeParcelable(status, flags);
		dest.writeParcelable(catalog, flags);
		dest.writeParcelable(category, flags);
		dest.writeParcelable(country, flags);
		dest.writeParcelable(edge, flags);
		dest.writeParcelable(form, flags);
		dest.writeParcelable(metal, flags);
		dest.writeParcelable(mint, flags);
		dest.writeParcelable(munit, flags);
		dest.writeParcelable(region, flags);
		dest.writeParcelable(series, flags);
		dest.writeParcelable(ruler, flags);

	}
	
	/**
	 * Parcelable requires a static CREATOR field. The platform uses it to rebuild coins from a
	 * parcel and to size typed arrays of them.
	 */
	public static final Parcelable.Creator<CoinItem> CREATOR =  new Parcelable.Creator<CoinItem>() {
		
		@Override
		public CoinItem createFromParcel(Parcel in) {
			return new CoinItem(in); 
		}

		@Override
		public CoinItem[] newArray(int size) {
			return new CoinItem[size]; 
		}
	}; 
	
	/**
	 * Picks a branch with filter.isSpecialType(). Special fields return the linked lookup's
	 * toString text, so a country with name A and description B compares as "A (B)". Other fields
	 * return the raw value boxed, so id and dates come back as Long, years as Integer and
	 * measurements and prices as Double. Names match case-insensitively, so "YEAR" returns year. A
	 * name not listed in the chosen branch, such as a scalar name marked special, falls through to
	 * an empty string rather than null.
	 */
	Object getColumnValue(FilterField filter) {
		
		String field = filter.name;
		
		if (filter.isSpecialType()) {
			if (field.equalsIgnoreCase("country")) {
				return country.toString();
			}
			else if (field.equalsIgnoreCase("munit")) {
				return munit.toString();
			}
			else if (field.equalsIgnoreCase("mint")) {
				return mint.toString();
			}
			else if (field.equalsIgnoreCase("region")) {
				return region.toString();
			}
			else if (field.equalsIgnoreCase("series")) {
				return series.toString();
			}
			else if (field.equalsIgnoreCase("ruler")) {
				return ruler.toString();
			}
			else if (field.equalsIgnoreCase("category")) {
				return category.toString();
			}
			else if (field.equalsIgnoreCase("metal")) {
				return metal.toString();
			}
			else if (field.equalsIgnoreCase("place")) {
				return place.toString();
			}
			else if (field.equalsIgnoreCase("rarity")) {
				return rarity.toString();
			}
			else if (field.equalsIgnoreCase("edge")) {
				return edge.toString();
			}
			else if (field.equalsIgnoreCase("form")) {
				return form.toString();
			}
			else if (field.equalsIgnoreCase("obv_to_rev")) {
				return obvToRev.toString();
			}
			else if (field.equalsIgnoreCase("safety")) {
				return safety.toString();
			}
			else if (field.equalsIgnoreCase("status")) {
				return status.toString();
			}
			else if (field.equalsIgnoreCase("album")) {
				return album.toString();
			}
			else if (field.equalsIgnoreCase("catalog")) {
				return catalog.toString();
			}
		}
		else {
			// The filter name for the coin's id is the database column name _id, not id.
			if (field.equalsIgnoreCase("_id")) {
				return id;
			}
			else if (field.equalsIgnoreCase("name")) {
				return name;
			}
			else if (field.equalsIgnoreCase("chars")) {
				return chars;
			}
			else if (field.equalsIgnoreCase("year")) {
				return year;
			}
			else if (field.equalsIgnoreCase("s_year")) {
				return sYear;
			}
			else if (field.equalsIgnoreCase("from_year")) {
				return fromYear;
			}
			else if (field.equalsIgnoreCase("to_year")) {
				return toYear;
			}
			else if (field.equalsIgnoreCase("circulation")) {
				return circulation;
			}
			else if (field.equalsIgnoreCase("description")) {
				return description;
			}
			else if (field.equalsIgnoreCase("edge_inscription")) {
				return edgeInscription;
			}
			else if (field.equalsIgnoreCase("duplicates")) {
				return duplicates;
			}
			else if (field.equalsIgnoreCase("nominali")) {
				return nominal;
			}
			else if (field.equalsIgnoreCase("diameter")) {
				return diameter;
			}
			else if (field.equalsIgnoreCase("width")) {
				return width;
			}
			else if (field.equalsIgnoreCase("height")) {
				return height;
			}
			else if (field.equalsIgnoreCase("thickness")) {
				return thickness;
			}
			else if (field.equalsIgnoreCase("mass")) {
				return mass;
			}
			else if (field.equalsIgnoreCase("buy_price")) {
				return buyPrice;
			}
			else if (field.equalsIgnoreCase("sale_price")) {
				return salePrice;
			}
			else if (field.equalsIgnoreCase("price")) {
				return price;
			}
			else if (field.equalsIgnoreCase("buy_date")) {
				return buyDate;
			}
			else if (field.equalsIgnoreCase("add_date")) {
				return addDate;
			}
			else if (field.equalsIgnoreCase("sale_date")) {
				return saleDate;
			}
			else if (field.equalsIgnoreCase("obverse")) {
				return obverse;
			}
			else if (field.equalsIgnoreCase("reverse")) {
				return reverse;
			}
			else if (field.equalsIgnoreCase("catalog_num")) {
				return catalogNum;
			}
			else if (field.equalsIgnoreCase("link")) {
				return link;
			}
			// virtual columns are composed from several fields
			else if (filter.name.equalsIgnoreCase("virtual1")) {
	            // Returns only the first string of the array that Preferences.joinDescription
	            // builds from name, year, sYear and chars, with an empty fifth argument.
	            String[] parts = Preferences.joinDescription(name, year, sYear, chars, "");
				return parts[0];
			}
			else if (filter.name.equalsIgnoreCase("virtual2")) {
				// virtual2 and virtual3 read the lookups' name fields directly instead of their
				// toString text, so a country-style description suffix never appears here.
				return Preferences.formatWithParen(catalog.name, catalogNum);
			}
			else if (filter.name.equalsIgnoreCase("virtual3")) {
	            return Preferences.joinNonEmpty(catalogNum, safety.name);
			}
			else if (filter.name.equalsIgnoreCase("virtual4")) {
				// virtual4 and virtual5 return exactly the same strings as obverse and reverse.
				return obverse;
			}
			else if (filter.name.equalsIgnoreCase("virtual5")) {
				return reverse;
			}				
		}
		
		// Also reached when a special branch finds no match, so callers always get a non-null
		// value from this fallback.
		return "";
	}
}
