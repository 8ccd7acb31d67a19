/*
 * Holds one app-wide set of mortgage terms read from AppConfig and turns a listing's price into a
 * monthly principal-and-interest figure. getInstance creates and loads the instance once. refresh
 * reloads that same object. The instance method passes the loaded terms to the static formula,
 * which callers can also use with explicit terms.
 */
package com.aldevex.util;

import com.aldevex.search.HomeAnnotation;

import java.text.NumberFormat;
import java.util.Locale;

import config.AppConfig;

/**
 * Monthly mortgage estimates for a listing, from its price and the brand's rate, term and down
 * payment (config keys mraMortgageRate, mraMortgageTermYears, mraMortgageDownPaymentPercent).
 */
public class MortgageUtils {

    public static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);

    static {
        // With no fraction digits, a payment of 2022.62 is shown as "$2,023".
        currencyFormat.setMaximumFractionDigits(0);
    }

    static MortgageUtils instance;

    double ratePercent;
    int termYears;
    double downPaymentPercent;
    boolean hideHoa;

    public static synchronized MortgageUtils getInstance () {
        if (instance == null) {
            instance = new MortgageUtils();
            instance.load();
        }
        return instance;
    }

    /**
     * Reads the rates again from the configuration.
     */
    public static void refresh () {
        // Reloads into the existing instance, so references callers already hold see the new
        // terms.
        getInstance().load();
    }

    void load () {
        AppConfig config = AppConfig.getInstance();
        ratePercent = config.getDouble("mraMortgageRate", 6.5);
        // The term is read as a double and truncated, so "30.9" gives 30.
        termYears = (int) config.getDouble("mraMortgageTermYears", 30);
        downPaymentPercent = config.getDouble("mraMortgageDownPaymentPercent", 20);
        hideHoa = config.isEnabled("mraMortgageHideHoa");
    }

    public boolean shouldHideHoa () {
        return hideHoa;
    }

    public double getRatePercent () {
        return ratePercent;
    }

    public int getTermYears () {
        return termYears;
    }

    public double getDownPaymentPercent () {
        return downPaymentPercent;
    }

    /**
     * Principal and interest of an amortised loan over the listing's price less the down payment,
     * at the brand's rate and term.
     */
    public double calculateMonthlyPayment (HomeAnnotation annotation) {
        return calculateMonthlyPayment(annotation.getPrice(), ratePercent, termYears, downPaymentPercent);
    }

    /**
     * Principal and interest of an amortised loan over the price less the down payment.
     */
    public static double calculateMonthlyPayment (double price, double ratePercent, int termYears, double downPaymentPercent) {
        // A price of 400000 with 20 percent down leaves a principal of 320000; a down payment of
        // 100 percent or more leaves nothing to borrow.
        double principal = price * (1 - downPaymentPercent / 100);
        int months = termYears * 12;
        // With no principal or no months there is no loan, so the result is 0 rather than a
        // division by zero.
        if (principal <= 0 || months <= 0)
            return 0;

        double monthlyRate = ratePercent / 100 / 12;
        // At a zero rate the formula below would be 0/0, so the principal is spread evenly: 320000
        // over 360 months is 888.89.
        if (monthlyRate == 0)
            return principal / months;

        // Amortised payment P·r / (1 − (1+r)^−n): 320000 at 6.5 percent over 360 months gives
        // about 2022.62.
        return principal * monthlyRate / (1 - Math.pow(1 + monthlyRate, -months));
    }

    public static int getHoaFee (HomeAnnotation annotation) {
        return annotation.getHoaFee();
    }
}
