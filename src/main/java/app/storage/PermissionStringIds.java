/*
 * Named string resource identifiers; the action one supplies the tree picker dialog's button
 * label.
 */
package app.storage;

public final class PermissionStringIds {
    public static final int permissionTitleId = 2131755027;
    public static final int permissionMessageId = 2131755082;
    public static final int permissionActionId = 2131755083;
}
