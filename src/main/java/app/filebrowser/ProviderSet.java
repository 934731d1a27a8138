/*
 * Groups filter providers; DEFAULTS holds the date range and name providers.
 */
package app.filebrowser;

public final class ProviderSet {
    public final PredicateProvider[] providers;

    public ProviderSet(PredicateProvider... providers) {
        // The given array is kept as the providers field.
        this.providers = providers;
    }

    public static final PredicateProvider[] DEFAULTS = { DateRangeFilter.DEFAULT_ORDER, NameFilter.INSTANCE };
}
