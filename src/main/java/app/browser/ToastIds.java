package app.browser;

/**
 * Resource ids used by the toast helper.
 */
public final class ToastIds {
    /**
     * Id of the message text view looked up inside the toast view.
     */
    public static final int toastMessageId = 2131296554;
}
