package com.dallero.sdk.db;

/**
 * <h1>Base of a table row</h1>
 * Each model converts its own row type to content values in {@link BaseModel#toContentValues(BaseItem)}.
 */
public abstract class BaseItem {
}
