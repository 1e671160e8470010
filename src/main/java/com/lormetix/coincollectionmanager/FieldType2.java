/*
 * Enumerates field kinds, from plain string, number, date and image values to named kinds such as
 * country and ruler.
 */
package com.lormetix.coincollectionmanager;

public enum FieldType2
{
	ftString,
	ftInteger,
	ftFloat,
	ftDate,
	ftImage,
	ftCountry,
	ftMunit,
	ftSafety,
	ftRarity,
	ftMetal,
	ftCategory,
	ftStatus,
	ftPlace,
	ftForm,
	ftObvToRev,
	ftEdge,
	ftMint,
	ftAlbum,
	ftCatalog,
	ftRegion,
	ftSeries,
	ftRuler
}
