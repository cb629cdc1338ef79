/*
 * Lists the two billing kinds, each returning the SKU type string for in-app products or
 * subscriptions.
 */
package app.billing;

public enum BillingType {
    PRODUCT("inapp") {
        @Override
        public String getSkuType() {
            return "inapp";
        }
    },
    SUBSCRIPTION("subs") {
        @Override
        public String getSkuType() {
            return "subs";
        }
    };

    BillingType(String skuType) {}

    public abstract String getSkuType();
}
