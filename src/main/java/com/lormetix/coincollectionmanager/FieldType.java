/*
 * Enumerates the field kinds ftUnknown through ftNominal.
 */
package com.lormetix.coincollectionmanager;

public enum FieldType {
    ftUnknown,
    ftQuantity,
    ftPrice,
    ftSize,
    ftMass,
    ftNominal,
}
