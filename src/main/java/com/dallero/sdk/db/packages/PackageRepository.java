package com.dallero.sdk.db.packages;

/**
 * <h1>Repository of the installed packages table</h1>
 * Implemented by {@link PackagesModel}.
 */
public interface PackageRepository {
}
