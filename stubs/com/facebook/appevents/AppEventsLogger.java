/* Stand-in for the Facebook SDK's app events logger (a sign-in service, not rebuilt): it keeps the purchases it logs. */
package com.facebook.appevents;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    /** Each logged purchase: its amount and its currency. */
    private static final List<Object[]> sPurchases = new ArrayList<Object[]>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Context context) {
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        sPurchases.add(new Object[] {purchaseAmount, currency});
    }
}
