/*
 * Decides whether the host app may unlock a feature, based on whether the companion package
 * com.calbevan.widget is installed and its AppKeyService is already started. checkAccess probes
 * PackageManager, scans the running services and binds when possible. It then either reports
 * dontAllow(reason) right away or starts a CallbackGuarantee thread to finish the job.
 * accessStatus is shared between checkAccess and promptUser and stays 99 until a denial is
 * recorded. promptUser either runs checkAccess first through CheckerCallbackWrapper or goes
 * straight to promptOnUiThread. showPrompt then shows a localized market dialog or opens the
 * companion's home activity, and funnel steps reach AKTracker only while analytics are allowed.
 */
package com.calbevan.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.calbevan.widget.AppKeyService;

import java.util.List;
import java.util.Locale;

/**
 * One instance per host Context and appId; it holds the callback, the connection and the dialog
 * text overrides between checkAccess, promptUser and showPrompt.
 */
@SuppressWarnings("WeakerAccess")
public class AppKeyChecker {

    /**
     * Static, so setDebugLogging on any instance changes it for all of them; the constructor
     * passes the current value to AKTracker, so it reaches trackers built after the change.
     */
    private static boolean debugLogging = false;
    /**
     * Static and overwritten by every constructor, so the most recently built instance decides
     * tracking for all instances. Example: new AppKeyChecker(ctx, id, false) followed by new
     * AppKeyChecker(ctx, id) leaves it false, because the two-argument constructor passes the
     * current value through.
     */
    private static boolean analyticsAllowed = true;
    @SuppressWarnings("FieldCanBeLocal")
    private final static String TAG = "AppKeySdk";

    final Context mContext;
    AppKeyService widgetApi;
    /**
     * Created fresh for each bind attempt in checkAccess; the same object is what gets passed to
     * bindService and unbindService.
     */
    WidgetServiceConnection serviceConnector;
    /**
     * Replaced on every checkAccess call, so only the most recent caller's callback is held.
     */
    AppKeyCheckerCallback accessCallback;
    /**
     * The single %s is filled with appId in showPrompt. Example: appId "demo" yields a URL ending
     * in referrer=utm_source=demo&utm_medium=sdk.
     */
    String marketUrlTemplate = "market://details?id=com.calbevan.widget&referrer=utm_source=%s&utm_medium=sdk";
    /**
     * Holds the boolean returned by the last bindService call in checkAccess.
     */
    private boolean bound = false;
    String appId = "";
    /**
     * Starts at 99 and is written only when checkAccess takes the denial branch (0, 1 or 4). After
     * a granted check it keeps its previous value, so promptUser may run checkAccess again.
     */
    int accessStatus = 99;
    boolean connected = false;
    /**
     * The four overrides are null until a setter is called; null means showPrompt uses the
     * localized default for that piece of text.
     */
    String dialogTitleOverride = null;
    String dialogMessageOverride = null;
    String dialogPositiveOverride  = null;
    String dialogNegativeOverride = null;
    private AKTracker tracker;
    /**
     * Built from the tracker, so log and error calls made through it may also reach the tracker.
     */
    Logger logger;

    /**
     * Create an instance of AppKeyChecker
     */
    public AppKeyChecker(Context context, String appId) {

        // Uses the current static analyticsAllowed rather than a fixed true, so an earlier opt-out
        // or a missing permission carries over to this instance.
        this(context, appId, analyticsAllowed);

    }

    /**
     * Create an instance of AppKeyChecker
     *
     * @param allowAnalytics Set to false to disable analytics tracking. Sending analytics requires your app have the permission android.permission.INTERNET.
     */
    public AppKeyChecker(Context context, String appId, boolean allowAnalytics) {

        this.appId = appId;
        mContext = context;

        //disable analytics if we don't have permission
        if ((allowAnalytics == false) || (mContext.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED)) {
            analyticsAllowed = false;
        } else {
            analyticsAllowed = true;
        }

        // Built only after the flag is resolved, so the tracker and logger see the final value for
        // this construction.
        this.tracker = new AKTracker(context, this.appId, analyticsAllowed, debugLogging);
        this.logger = new Logger(this.tracker);

        this.logger.log(TAG, "appId=" + appId);

        // Every construction records NEWUSER, subject to the analytics flag checked inside
        // trackFunnelStep.
        this.trackFunnelStep(AKTracker.FunnelSteps.NEWUSER);

    }

    /**
     * Returns null below Gingerbread; otherwise it Base64-decodes the embedded image data and
     * wraps it in a BitmapDrawable. If decoding yields no bitmap, setDensity throws, and the try
     * block in showPrompt catches that so no dialog appears.
     */
    private static Drawable createIconDrawable(Context ctx) {

        BitmapDrawable drawable = null;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

            // The data is assembled by concatenation and has to stay byte-for-byte intact for
            // Base64.decode and BitmapFactory to succeed.
            String txtimg ="";
            txtimg += "iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAAKQ2lDQ1BJQ0MgcHJvZmlsZQAAeNqdU3dY";
            txtimg += "k/cWPt/3ZQ9WQtjwsZdsgQAiI6wIyBBZohCSAGGEEBJAxYWIClYUFRGcSFXEgtUKSJ2I4qAouGdBioha";
            txtimg += "i1VcOO4f3Ke1fXrv7e371/u855zn/M55zw+AERImkeaiagA5UoU8Otgfj09IxMm9gAIVSOAEIBDmy8Jn";
            txtimg += "BcUAAPADeXh+dLA//AGvbwACAHDVLiQSx+H/g7pQJlcAIJEA4CIS5wsBkFIAyC5UyBQAyBgAsFOzZAoA";
            txtimg += "lAAAbHl8QiIAqg0A7PRJPgUA2KmT3BcA2KIcqQgAjQEAmShHJAJAuwBgVYFSLALAwgCgrEAiLgTArgGA";
            txtimg += "WbYyRwKAvQUAdo5YkA9AYACAmUIszAAgOAIAQx4TzQMgTAOgMNK/4KlfcIW4SAEAwMuVzZdL0jMUuJXQ";
            txtimg += "Gnfy8ODiIeLCbLFCYRcpEGYJ5CKcl5sjE0jnA0zODAAAGvnRwf44P5Dn5uTh5mbnbO/0xaL+a/BvIj4h";
            txtimg += "8d/+vIwCBAAQTs/v2l/l5dYDcMcBsHW/a6lbANpWAGjf+V0z2wmgWgrQevmLeTj8QB6eoVDIPB0cCgsL";
            txtimg += "7SViob0w44s+/zPhb+CLfvb8QB7+23rwAHGaQJmtwKOD/XFhbnauUo7nywRCMW735yP+x4V//Y4p0eI0";
            txtimg += "sVwsFYrxWIm4UCJNx3m5UpFEIcmV4hLpfzLxH5b9CZN3DQCshk/ATrYHtctswH7uAQKLDljSdgBAfvMt";
            txtimg += "jBoLkQAQZzQyefcAAJO/+Y9AKwEAzZek4wAAvOgYXKiUF0zGCAAARKCBKrBBBwzBFKzADpzBHbzAFwJh";
            txtimg += "BkRADCTAPBBCBuSAHAqhGJZBGVTAOtgEtbADGqARmuEQtMExOA3n4BJcgetwFwZgGJ7CGLyGCQRByAgT";
            txtimg += "YSE6iBFijtgizggXmY4EImFINJKApCDpiBRRIsXIcqQCqUJqkV1II/ItchQ5jVxA+pDbyCAyivyKvEcx";
            txtimg += "lIGyUQPUAnVAuagfGorGoHPRdDQPXYCWomvRGrQePYC2oqfRS+h1dAB9io5jgNExDmaM2WFcjIdFYIlY";
            txtimg += "GibHFmPlWDVWjzVjHVg3dhUbwJ5h7wgkAouAE+wIXoQQwmyCkJBHWExYQ6gl7CO0EroIVwmDhDHCJyKT";
            txtimg += "qE+0JXoS+cR4YjqxkFhGrCbuIR4hniVeJw4TX5NIJA7JkuROCiElkDJJC0lrSNtILaRTpD7SEGmcTCbr";
            txtimg += "kG3J3uQIsoCsIJeRt5APkE+S+8nD5LcUOsWI4kwJoiRSpJQSSjVlP+UEpZ8yQpmgqlHNqZ7UCKqIOp9a";
            txtimg += "SW2gdlAvU4epEzR1miXNmxZDy6Qto9XQmmlnafdoL+l0ugndgx5Fl9CX0mvoB+nn6YP0dwwNhg2Dx0hi";
            txtimg += "KBlrGXsZpxi3GS+ZTKYF05eZyFQw1zIbmWeYD5hvVVgq9ip8FZHKEpU6lVaVfpXnqlRVc1U/1XmqC1Sr";
            txtimg += "VQ+rXlZ9pkZVs1DjqQnUFqvVqR1Vu6k2rs5Sd1KPUM9RX6O+X/2C+mMNsoaFRqCGSKNUY7fGGY0hFsYy";
            txtimg += "ZfFYQtZyVgPrLGuYTWJbsvnsTHYF+xt2L3tMU0NzqmasZpFmneZxzQEOxrHg8DnZnErOIc4NznstAy0/";
            txtimg += "LbHWaq1mrX6tN9p62r7aYu1y7Rbt69rvdXCdQJ0snfU6bTr3dQm6NrpRuoW623XP6j7TY+t56Qn1yvUO";
            txtimg += "6d3RR/Vt9KP1F+rv1u/RHzcwNAg2kBlsMThj8MyQY+hrmGm40fCE4agRy2i6kcRoo9FJoye4Ju6HZ+M1";
            txtimg += "eBc+ZqxvHGKsNN5l3Gs8YWJpMtukxKTF5L4pzZRrmma60bTTdMzMyCzcrNisyeyOOdWca55hvtm82/yN";
            txtimg += "haVFnMVKizaLx5balnzLBZZNlvesmFY+VnlW9VbXrEnWXOss623WV2xQG1ebDJs6m8u2qK2brcR2m23f";
            txtimg += "FOIUjynSKfVTbtox7PzsCuya7AbtOfZh9iX2bfbPHcwcEh3WO3Q7fHJ0dcx2bHC866ThNMOpxKnD6Vdn";
            txtimg += "G2ehc53zNRemS5DLEpd2lxdTbaeKp26fesuV5RruutK10/Wjm7ub3K3ZbdTdzD3Ffav7TS6bG8ldwz3v";
            txtimg += "QfTw91jicczjnaebp8LzkOcvXnZeWV77vR5Ps5wmntYwbcjbxFvgvct7YDo+PWX6zukDPsY+Ap96n4e+";
            txtimg += "pr4i3z2+I37Wfpl+B/ye+zv6y/2P+L/hefIW8U4FYAHBAeUBvYEagbMDawMfBJkEpQc1BY0FuwYvDD4V";
            txtimg += "QgwJDVkfcpNvwBfyG/ljM9xnLJrRFcoInRVaG/owzCZMHtYRjobPCN8Qfm+m+UzpzLYIiOBHbIi4H2kZ";
            txtimg += "mRf5fRQpKjKqLupRtFN0cXT3LNas5Fn7Z72O8Y+pjLk722q2cnZnrGpsUmxj7Ju4gLiquIF4h/hF8ZcS";
            txtimg += "dBMkCe2J5MTYxD2J43MC52yaM5zkmlSWdGOu5dyiuRfm6c7Lnnc8WTVZkHw4hZgSl7I/5YMgQlAvGE/l";
            txtimg += "p25NHRPyhJuFT0W+oo2iUbG3uEo8kuadVpX2ON07fUP6aIZPRnXGMwlPUit5kRmSuSPzTVZE1t6sz9lx";
            txtimg += "2S05lJyUnKNSDWmWtCvXMLcot09mKyuTDeR55m3KG5OHyvfkI/lz89sVbIVM0aO0Uq5QDhZML6greFsY";
            txtimg += "W3i4SL1IWtQz32b+6vkjC4IWfL2QsFC4sLPYuHhZ8eAiv0W7FiOLUxd3LjFdUrpkeGnw0n3LaMuylv1Q";
            txtimg += "4lhSVfJqedzyjlKD0qWlQyuCVzSVqZTJy26u9Fq5YxVhlWRV72qX1VtWfyoXlV+scKyorviwRrjm4ldO";
            txtimg += "X9V89Xlt2treSrfK7etI66Trbqz3Wb+vSr1qQdXQhvANrRvxjeUbX21K3nShemr1js20zcrNAzVhNe1b";
            txtimg += "zLas2/KhNqP2ep1/XctW/a2rt77ZJtrWv913e/MOgx0VO97vlOy8tSt4V2u9RX31btLugt2PGmIbur/m";
            txtimg += "ft24R3dPxZ6Pe6V7B/ZF7+tqdG9s3K+/v7IJbVI2jR5IOnDlm4Bv2pvtmne1cFoqDsJB5cEn36Z8e+NQ";
            txtimg += "6KHOw9zDzd+Zf7f1COtIeSvSOr91rC2jbaA9ob3v6IyjnR1eHUe+t/9+7zHjY3XHNY9XnqCdKD3x+eSC";
            txtimg += "k+OnZKeenU4/PdSZ3Hn3TPyZa11RXb1nQ8+ePxd07ky3X/fJ897nj13wvHD0Ivdi2yW3S609rj1HfnD9";
            txtimg += "4UivW2/rZffL7Vc8rnT0Tes70e/Tf/pqwNVz1/jXLl2feb3vxuwbt24m3Ry4Jbr1+Hb27Rd3Cu5M3F16";
            txtimg += "j3iv/L7a/eoH+g/qf7T+sWXAbeD4YMBgz8NZD+8OCYee/pT/04fh0kfMR9UjRiONj50fHxsNGr3yZM6T";
            txtimg += "4aeypxPPyn5W/3nrc6vn3/3i+0vPWPzY8Av5i8+/rnmp83Lvq6mvOscjxx+8znk98ab8rc7bfe+477rf";
            txtimg += "x70fmSj8QP5Q89H6Y8en0E/3Pud8/vwv94Tz+4A5JREAAAAGYktHRAD/AP8A/6C9p5MAAAAJcEhZcwAA";
            txtimg += "CxMAAAsTAQCanBgAAAAHdElNRQfdCwEWJS0Yn6B1AAATf0lEQVR42u2dfYxld1nHP987s0PbLX2juy3Q";
            txtimg += "borQrTSE0miV0FQC9NxCw4sGocEgr/cAArG9pzZRhLSgUQF7joRoSM8VIRKpDQhEUHpPRUSx2koFFAQp";
            txtimg += "CigmCpVA6drdnblf/zi/8zp3dmaJM51Z5ySTO/fe83af5/e8fZ+XI7ZgS4qYNMoBGE9HVwMvRVyG9Qiw";
            txtimg += "hWwAjCRsIwAJQ/k/4PCq6p1VvrFb+xpbIKPyXTiw3Fc2lqA8BMrdVoBv2nwM/P5sOPl8/743a9OmEn46";
            txtimg += "Aok0yhlPR6cLPoB0pe1Aj5JAcnhVYEdFdpW0rajUvmu7z5rmf1Exhs45qg9VfanASrtPkRuzaPKW6jek";
            txtimg += "w8nOY0BSxAAl8YvRftDdggPlwnVYk/9Hl7eF5NXMmLvzqu9tV+xCKNyW35NGk5dvtnYYbNaJ0yhvia/e";
            txtimg += "KzgQlp8pNYy6ZLFqHeOWvmkINIfugVTt9xY2Mq1j3Dq/tfZilCrxWwFelhTxS8vFNBrsOAYk05EAxkX8";
            txtimg += "VNnPNCwHwiro3hXgqM1R4KjQEeSjwFHwUUT4n6OgI8BRHP6ojuFI/9X4qOCI0JF6X5XnNxxFrs9RX7u8";
            txtimg += "lqv7wwzC+viNZDpatJntOAZYGgDIHrmU6kFY97aZSSzYLEks2V6yvQRaApZQeIUlwxI4/O8lRPc7V/uU";
            txtimg += "30taMizZ1PvaLGGHazWfV+9t9kgIMQv3GCTL5yI9JxtOGBejTaHT4qYZl6A2LP1I6XkgNc6NbH1M8i/Y";
            txtimg += "LAADdcxk48HUBnWeLg9GVC3ja+qPu16TqiXeXCk4Tw+CHmPzXolzS21VmoPgLD0B+FAWTXYWA0BBbL03";
            txtimg += "uCJqezYSaRpNvsT22L6SFPGfAi+vHNZgNgQ+fUca4cYp0QyZ8jc139k8rGsz4tpz2qiH1T9+PB39wMfb";
            txtimg += "uBEbBTkNgcUmbpsmAe7oDZXuRyuwUu+HGZRFuctgLd5fflI6L0GFyOb72TA/lEb56iBJKIsmDg7APqMQ";
            txtimg += "0zkwXbL5n2yY3z/3+No5a68Vsbnk31QVROvHNHpcPVc8mY4wUjbMnRTxc23eKHGWXZmKxiaAjyTFqEij";
            txtimg += "ybVplJNMYywjozTKPZ6OngX8MtJ+8ELwuarlLfByUsSF7SSN8iNdJtThWXNz3nzdt7hlWra2f+4Y1RBl";
            txtimg += "elyMXgT+g2rVqSdBpd0Qth+fFPEPpVH+nHRYMiEtmXe14WPNtVZJYOWCHZT0pHExemoa5Sv9PdYP5HaI";
            txtimg += "DWj5oxUW0CKM+vr7JFm/5NL8zdzfxc1CDq7Js5MifnrJwLw69RvkMmpzK5JrTqUqCDkKXA56dlB3PaFU";
            txtimg += "EwjqRJAAVdGna1dwFQQhzrS5OKz9AfZnDXdJ2lMermXgDMELsGeggfETgE8ENfYo8AUll5DQlzGfRDws";
            txtimg += "kPKo8FlGz7W9JAmZHwc+orbmad3zVsnA1qigEnhrsJbV6tUNvCaQbsui/NfbO4yn8VngF0iaAYPOCVRh";
            txtimg += "oHX8MM2Gk5/veT77EM9QGezN1ZFuKO85nsQOVUH0Ldv8X9b1N7w3EG0xmcYL4cOzege4q+jUaA7p5IDh";
            txtimg += "LCVF6/g2prSWe2mzldtgS6hfwcdGrpF/z41qQyA6C8RYToe1oVxpr9X5HC5DKFMeb2u5ZWhXOobZq5C4";
            txtimg += "NtYt21oNGe5UCahWvEJ8Pw+KdhuU5GjLQ6rIcqjh52r5cZuQ9jJANszbINqhDvCv7oJ36x6R6vvc+XGA";
            txtimg += "ax2N+s5Qx0hYqle39o2no/1Ip6o88LDhQrph0qBrBVrSIc4cT0dnS5zhEnU9BFyEtNBkaWpcqrsg3EiY";
            txtimg += "tPmmeIu8oNZCDSFqb1sBHQb2lhbarwC9oF7Q5WkWQgqyyiTe3zr+cICoq2v9JOJpwECSQ15yD+ZUw7LE";
            txtimg += "InB/Z4m3jJCkbvZzZ6sgNXBkZ6E1sp1G+bdsPhqW3zJiL3AucI7hHNA5wNmIFZf3vCL489bx9xk+ESRr";
            txtimg += "WdLJQudi9pfn8LmgR4R7qTyoD3VBQ3pJz81GgbYsEKuS4u7o04oTFTAm+Vpb/2R5kY6z0vZMvBC+eUka";
            txtimg += "5f/aOR4nsj9ra7FRReqTdiBrYPnn0mH+pcC81c6PjXsR+w5WQWpDEQEW7QZjSTFSGk3+E7h4PI1fjPwE";
            txtimg += "rIFhVtrtmpDfMdyaRfnXKuKXOedYaZR/D7h0PI2fb7hMZgDMyuC5gsP5HujWLJrcWyGoVSTd5bisLVJB";
            txtimg += "WxCIucnDOli/FhQaVqDHxYgsmpAN8/dtCFKeNkBaFuUeFzFZlJMN8w8CH9zI8SsLXh2IldIqV0b4xHBD";
            txtimg += "+1Fr93cld7yCLJowLmLGRbzmT77+9hHJNJ67NrMo5/ppzHUhFz1vG09HTS5A8I5nTOYsftZwj3c4FNGm";
            txtimg += "utrYO5Be+W6qFVxKQyxcwcnBdBpuHk6We/BCU/BVjLg5HH/DdMQyLEqq8gFSWZ+03Kh5t6/ZhaDVUpA6";
            txtimg += "ERjQg6Tdso9JMQKkNMqdTEeXA2817Gu7qmWlnDwu4hlwWxblN1VJleSOGM/KZM64GF0meOsKenRpVV37";
            txtimg += "8saMpyMEt6XDyZvmJdrdNsI0SeGd74a2xdvdACeNJgTiP9vSX1m6XPZBzEHgoOEg0kGLi2Q/XubGcRHf";
            txtimg += "WtuPFQjJnJ+QdZfN0wwHJTXnMAfVnOeNyTSelmqrp4I8JxLe+TbAXW9oDhY6LkZ7DG8u0Uxmhk4GrYZk";
            txtimg += "FNJfcM24iK8ASK+qvZg3h9fZqlrSKiVR4q1HgGhcxFdXqquPmp94NqBWI8xNyACPkPTEQKIB0j+Dvwha";
            txtimg += "DODcitDDjZ8OzCQG4EuAvyw9mtEjbS4MIfLA8A3BZyjrhWyzLOk0wxUye0Lt7uXAn8iq3NW6rKWjgjhR";
            txtimg += "bIAa0KzvB6lMFbrx+vS7aTR5W89t3Iv4vgj5ADToRnU11ZD5o3SYj3sG+zTw1xBndmqNtKbWPFHg6C76";
            txtimg += "qTW9U7XTBqc2Brre9uNOVNyOq8t8QK1rOCWol0HneNZ27OvVT5UW0onCgC7CWOW9PBfPbwo0+/p3NY48";
            txtimg += "z9aEa2gN/e1u2DXHQdva5c8WJmTUloRVMIv6K9GwKh/gPnq5StKCh6VAXalTVDtrOwCyVmVFvRVW9yGx";
            txtimg += "Aa1mllWFQVQ1gFLr05PHxWgB8/ASf/aDhtM7saq7+YC2aBhOSqbxwOaM8TSeSX7AcEboI6iOGPR8pQ5y";
            txtimg += "3q3lO3Ei4fJ3uZuQEVoBjmBOCbmZVwPXuMb+sWBP0PxCRtKhFgOPAMvBmCP0fIunyR4g2WX11h7Qw22v";
            txtimg += "CC0AD9TwVEcJqa3FToB8QK2aGw3S9+7SKP8voGhVJJwGHBCcD5yPOQA8MpC/uudPNTjQ5NtCn3bZF2bj";
            txtimg += "UwUHkM4Dzpc4AHokZYKm0oUfDUZptiatt8AcDLZk9asdbHbNXwWOGa4Fvtm3he2grKzPMlivT6P8y+1A";
            txtimg += "CrgO9PWgzrp9X5XYVb9ZvDGN8s8BZLWdad+XVQvBCYUFUYPzHdOXlHj+15MivgC4zvjxsgaVs1QbcOm7";
            txtimg += "4N/Phvk9lZu6h0GVD/hWMn3VY5Ffa3OJpIU69m26JB8A3pdG+d9WzKvgiOoaFnSqc3d+Ul6daoiez1cR";
            txtimg += "wAHZXAZ+c71TjotYWZQ7bbCccPwtK8A71zs+MNxtLGhuJeJONsK1yIeCXKvKMtUlirMQ4S5U+yRF3EJM";
            txtimg += "3YKF226U+6qrJlz9mdso6FxEvKysDl9kUb4CnrULXmrMcKdKgJtc5GB+h4z2l75+U6H8EG+Pcr0+rFBN";
            txtimg += "UfaN7UgGVH0V5t8sDrQrn0ph8C3jafzToQhLq2KD1iqGtZqyj+F5tTroWyfthRKAfVTSAeynNMYgVCOV";
            txtimg += "HPh3gGunL+Mdw/fsJBtQqhhLfwy+PIwDWHDT+n6yxPPsdrQ8j/gNHZtul76ODqMKWl317tWfulW+WJ2v";
            txtimg += "Hofg1oXLXhpZQtZR7L8AWBqctMPc0Ka+890h9F8MnoxasM+shAg0C/U54T3N//X34VW9/dr7qv1Zb9/6";
            txtimg += "vVefnyoWaHqYy85OfzIdTj6fTOOFt1/5rp3FgMq/zoaTb8l6TdD9rRkcqnvTFRZk6G4PHyF38zH1fqz+";
            txtimg += "GzTfq953/rGad45BmexRlcdcsHRE1suCOt00O7V5syJC/1bl6iXT+CbLN9bQvWoz0UbTvNpfqYPnOS0F";
            txtimg += "VZViSLGsyjh3uwhKX8qrfSLXgw2Cr+YHLV2VRfmndmwknA5zsmjSDO0Y5jfJeh7mHjcgjNyZGyHVHmwb";
            txtimg += "fy5VlcLMiPC3quxNNVbkuhyejlXvXFMKxVolsmRJ6JDlD1t6TEX88TTeVAZsCfjdrnwY3z6SBroCfJGt";
            txtimg += "syXXI30kDhk9UfYrq0aaVo/lp4APgU+p6jmbkTWtOUOl/l+0uQ68ryxNqWPc/5b0m5iVGlMK84IM35T5";
            txtimg += "+3SYfzFIrNJhvumh2JZlH5JpDGLdAUjJdPRkpDs76xYPJP1qGuVv2jjT4y8YX6ymHhKLr2ZR/riN3OtM";
            txtimg += "5reiCTtWBc1TSWmUc/0dMdfdHh8rfti7eoCSgLKzPiniwQaIv0iYP0F3+M1gXKxdOVelQNNhviXEfyjA";
            txtimg += "OG6+Ml83iGrUiVqZEel4pNb9NtVmiNaaAEO6RUR/SCRgwzqxR+c+HuONNtG52/WyXbdtxwDTQ+ZXMWjD";
            txtimg += "nKSfP/YuA46DC2uSSxs+ibe4yu3EUEG94ZT9WtLjU2chAPP2lYFtqYLaBG+BcP4BWemmH0S7DNhAYLLH";
            txtimg += "TShcD7is7jWkMI8/yPG2pP+2tAHfkHS4Ll6oqgTt1yVF/JQsmqwchyz11P+uCjrmNp6OSKPJFzEv7dlj";
            txtimg += "I50E3JFM44tDc4bWk4R2rZvq+vNdBqwbA6TD/A8Nv4irEdAWJXZ/MuKupIgPpFG+8bEa29YCbDMGVG1H";
            txtimg += "AFmUv9XilhJobvXXmL3Ap8dFfHYW5f0K6h7R1QmGd23A8TPh1TK3t0qkZDEznAf+6/E0PntN+KDKCbe8";
            txtimg += "IO/agONgQsDhLcfqdALUqf0LET96LB8oqLRqXu+uDdiwMS5GdQe7rLxVSe4GVPM7syj/eDKd31esbkht";
            txtimg += "pF0VtJEtKeI6jTmejt5m+aqwct2KDf4ui8JIsjWKB3uAtrB3jfD6buiral9xPI2vkXSD6tK6sIxL9/5n";
            txtimg += "SkmJj6HX629sUzag7TJgPTd0RhpNPJ7Gl0i+1a1lb7kqFXllFuVfGRfxQKzu9W1ZgE5d4hZUGf5A2+J2";
            txtimg += "upmWR/OuQLe6QtR4EbgtiybvDh7SbL0grO4EaJI6uxKwvg0YXSr50jDgMAyaMbK+nA4n14R9eODXNoIH";
            txtimg += "qeWGassnIu5IBtjaZ/OwPn5sWEiK+JywD3vfsH5q0/1uy10vaEMs+A/g/lbsqnJ8jx+H/Q9JET82G+aM";
            txtimg += "Q3L++rUi4TmlXNpVQetv2XDyj5L+psoBmKqMSjNL+wx3JsXovCzKZ+NpzM1rJtLrZ4vVD/TZTUmu64bW";
            txtimg += "q/k1lOBbKBk1wED2DLOPkgnnB0nQ9XNQ0QrF3p7O5zZlwOKepQBJ5/8i6cmUT0ca1OOmpVDopvOAzwRJ";
            txtimg += "KFtb5gRirjzYujpulwHH3N7+tN8hG06qSVh3G64QHO5UM5cR1cywz9bdyXR0QfXkjT4L+k8Q2I2EN2qG";
            txtimg += "Mcl0RBbld9m8sOMMCaupenvQ6LvruKEtidhlwEZj4npOhETSn/JU17zJcTbMv7NWZqxb4uhdFbRRQ5w1";
            txtimg += "g/huNDy1ssJ2GHNQ7vp7WTS5IznGlMQKjg7Po9kNxDaGB9UTdS8VuqndJyCFNni4z/YNwcJ67Yrr7oML";
            txtimg += "pN04YAN4UE3M95RE84y6WcDV6+uz4eS+trSsRf7aG9r1gjYeByTT0YswTyxjgTB42F4JVdN/lg0nt46n";
            txtimg += "o8GxVnRrQpcVHqLoXRW0bhRc6YpXtZ8REGbeL5Rz5fSaoE5m6TFXv+fDE7sMWEcKivjR2Be1xi+Vw5zK";
            txtimg += "foEb0ii/t6eqjuXPllCEtysYvT1LE/cjnVZXNJTzf5B0ZxrlN4+L0SCZlhNzj2FHlmtPtYKjvT1/73ZE";
            txtimg += "Q4+Al9tp9ZCQOS8p4guyaDKbaUba6rRJpjHjO0Yk0xIhHRfxC0E/3CqNq57Odkhs7uyH44ZftqFU3gt8";
            txtimg += "Gzidus3CppyedU9SxD+WRvm942LEgAE3R7dgQXblBGCWFPE1Nrf2RuRU08++siHV9f/XC4pJo8lh4ANB";
            txtimg += "/88qMRCaGZ+J+VwyjR+XRRNmnnFt8TpkD0Ls8Erg1oD7NOMimidkf3i7rbZtJQEDVbNFdaPkF2M9uipQ";
            txtimg += "Nx7IsuVThO6qJCEcOhsX8UuwJ66H3fcGpYivYr0/MIrtIgnbSgJuDp312TA/bOsqxOGAftaPNu9JwoWB";
            txtimg += "oK8VvLfqlS+nPli2Z+GpxAh+NhvmDwa4e1cFrWmCXdb7ZMP8C5hn0jxEph5sUz5n2KdYLpJp/Bbbv11a";
            txtimg += "ClXSYpdTlwahKv1FaZTfmRTxtoMjtm3CaDyNB9kwnyVF/Dzgwy3+hKewaYYZlOliKriinP5Tzj8Ik7oY";
            txtimg += "ZsO82E5qZ5u7odXKKA1wGuUfsXlWgwW5ig06Yw57bXgDmftkPykb5sWakfEuA9YXzqSIB9kw/7jN1XWV";
            txtimg += "D81jccOAT7Ue8iDD14FL0uHkc0l4KFD2EHTB72gVtAZYdxnoDsmnGc3UjLCpH5Mh6ePYP5UOJw+OixFC";
            txtimg += "21L17AAJoJKA8DoaZMPJ3ZIvNboHPAhPz26qQKVfSaP8WSXxyyrr7Ux8gP8FyiEdctZBOhIAAAAASUVO";
            txtimg += "RK5CYII=";

            byte[] decodedBytes = Base64.decode(txtimg, Base64.DEFAULT);
            Bitmap b = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            // Marking the bitmap as extra-high density (320 dpi) makes BitmapDrawable scale it to
            // the screen. On a 160 dpi screen, for example, it is drawn at half its pixel size.
            b.setDensity(DisplayMetrics.DENSITY_XHIGH);
            drawable = new BitmapDrawable(ctx.getResources(), b);
        }

        return drawable;
    }

    /**
     * Hands showPrompt to the UI thread inside AccessCheckRunnable, because it builds dialogs and
     * starts activities; the method returns before the prompt runs.
     */
    final void promptOnUiThread(Activity activity, int reason, String feature) {
        AccessCheckRunnable forUiThread = new AccessCheckRunnable(this, activity, reason, feature);
        activity.runOnUiThread(forUiThread);
    }

    /**
     * reason selects between the market dialog (0) and opening the companion app (anything else).
     * Any exception is caught and logged, so a failure shows nothing to the user.
     */
    final void showPrompt(Activity activity, int reason, String feature) {
        try {
            // Set only in the branch that opens the companion app; the market branch never reads
            // it.
            boolean canResolve = false;
            String e_title = "Free with AppKey!";
            String e_message = "Unlock %s for free with AppKey. Get it now and unlock free premium content in many other great apps as well.";
            String e_positive = "Get AppKey";
            String e_negative = "Close";

            // The language code chooses one of the built-in text sets below; any language not
            // listed keeps the English defaults declared above.
            String lang = Locale.getDefault().getLanguage();

            if ("fr".equals(lang)) {
                e_title = "Mise à niveau gratuite ! Il vous suffit de vous procurer AppKey";
                e_message = "AppKey débloquera %s de manière entièrement gratuite ! De plus, en ayant AppKey, vous recevrez aussi de supers trucs sur d'autres applications. Apprenez-en plus maintenant. Cela ne prend qu'une minute.";
                e_positive = "Télécharger AppKey";
                e_negative = "Fermer";
            } else if ("pt".equals(lang)) {
                e_title = "Atualize gratuitamente! É só baixar o AppKey";
                e_message = "O AppKey irá desbloquear %s totalmente de graça! Além disso, tendo o AppKey você consegue coisas fantásticas em outros aplicativos também. Saiba mais agora. Leva só um minuto.";
                e_positive = "Baixe o AppKey";
                e_negative = "Fechar";
            } else if ("ko".equals(lang)) {
                e_title = "\ubb34\ub8cc \uc5c5\uadf8\ub808\uc774\ub4dc! AppKey \ud68d\ub4dd";
                e_message = "AppKey\ub294 \uc644\uc804 \ubb34\ub8cc\ub85c %s \uc744 \uc7a0\uae08 \ud574\uc81c\ud569\ub2c8\ub2e4! \uac8c\ub2e4\uac00 AppKey\ub97c \uc5bb\uc74c\uc73c\ub85c\uc368 \ub2e4\ub978 \uc571\uc758 \uc88b\uc740 \uae30\ub2a5\ub3c4 \uc5bb\uc744 \uc218 \uc788\uc2b5\ub2c8\ub2e4. \uc9c0\uae08 \uc790\uc138\ud788 \uc54c\uc544\ubcf4\uc2ed\uc2dc\uc624. \uba87 \ubd84 \uc548 \uac78\ub9bd\ub2c8\ub2e4.";
                e_positive = "AppKey \ud68d\ub4dd";
                e_negative = "\ub2eb\uae30";
            } else if ("th".equals(lang)) {
                e_title = "\u0e2d\u0e31\u0e1b\u0e40\u0e01\u0e23\u0e14\u0e1f\u0e23\u0e35! \u0e40\u0e1e\u0e35\u0e22\u0e07\u0e42\u0e2b\u0e25\u0e14 AppKey";
                e_message = "AppKey \u0e08\u0e30\u0e1b\u0e25\u0e14\u0e25\u0e47\u0e2d\u0e01 %s \u0e1f\u0e23\u0e35\u0e42\u0e14\u0e22\u0e2a\u0e21\u0e1a\u0e39\u0e23\u0e13\u0e4c! \u0e22\u0e34\u0e48\u0e07\u0e44\u0e1b\u0e01\u0e27\u0e48\u0e32\u0e19\u0e31\u0e49\u0e19 \u0e42\u0e14\u0e22\u0e01\u0e32\u0e23\u0e43\u0e0a\u0e49 AppKey \u0e04\u0e38\u0e13\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2a\u0e34\u0e48\u0e07\u0e22\u0e2d\u0e14\u0e40\u0e22\u0e35\u0e48\u0e22\u0e21\u0e08\u0e32\u0e01\u0e41\u0e2d\u0e1b\u0e15\u0e31\u0e27\u0e2d\u0e37\u0e48\u0e19\u0e46 \u0e14\u0e49\u0e27\u0e22 \u0e28\u0e36\u0e01\u0e29\u0e32\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e40\u0e15\u0e34\u0e21\u0e40\u0e14\u0e35\u0e4b\u0e22\u0e27\u0e19\u0e35\u0e49\u0e40\u0e25\u0e22 \u0e43\u0e0a\u0e49\u0e40\u0e27\u0e25\u0e32\u0e40\u0e1e\u0e35\u0e22\u0e07\u0e19\u0e32\u0e17\u0e35\u0e40\u0e14\u0e35\u0e22\u0e27\u0e40\u0e17\u0e48\u0e32\u0e19\u0e31\u0e49\u0e19";
                e_positive = "\u0e42\u0e2b\u0e25\u0e14 AppKey";
                e_negative = "\u0e1b\u0e34\u0e14";

            } else if ("zh".equals(lang)) {
                e_title = "\u514d\u8d39\u5347\u7ea7\uff01\u53ea\u9700\u83b7\u5f97AppKey";
                e_message = "AppKey\u5c06\u514d\u8d39\u89e3\u9501 %s\uff01\u6b64\u5916\uff0c\u6709\u4e86AppKey\uff0c\u60a8\u8fd8\u5c06\u83b7\u5f97\u5176\u4ed6\u5e94\u7528\u7a0b\u5e8f\u7684\u5353\u8d8a\u529f\u80fd\u3002\u7acb\u523b\u4e86\u89e3\u8be6\u60c5\u3002\u53ea\u9700\u5f88\u77ed\u7684\u65f6\u95f4\u3002";
                e_positive = "\u83b7\u5f97AppKey";
                e_negative = "\u5173\u95ed";

            } else if ("tr".equals(lang)) {
                e_title = "Ücretsiz yükselt! AppKey’i hemen al ";
                e_message = "AppKey, %s ücretsiz açacaktır! Ayrıca AppKey’e sahip olarak, diğer uygulamalardaki harika şeylere de sahip olacaksın. Şimdi daha fazlasını öğren. Sadece birkaç dakika sürer.";
                e_positive = "AppKey’i indir";
                e_negative = "Kapat";

            } else if ("es".equals(lang)) {
                e_title = "¡Actualízate gratis! Consigue AppKey";
                e_message = "¡AppKey desbloqueará %s totalmente gratis! Además, al tener AppKey también conseguirás cosas geniales en otras aplicaciones. Infórmate más ya. Solo se tarda un minuto.";
                e_positive = "Conseguir AppKey";
                e_negative = "Cerrar";

            } else if ("de".equals(lang)) {
                e_title = "Gratis-Upgrade! Ganz einfach mit AppKey";
                e_message = "AppKey schaltet %s vollkommen gratis frei! Mit AppKey haben Sie außerdem Zugang zu tollen Sachen auf anderen Apps. Erfahren Sie jetzt mehr. Es dauert nur eine Minute.";
                e_positive = "AppKey holen";
                e_negative = "Schließen";
            } else if ("ru".equals(lang)) {
                e_title = "\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u0432\u0435\u0440\u0441\u0438\u044f! \u0422\u043e\u043b\u044c\u043a\u043e \u0441\u043a\u0430\u0447\u0430\u0439\u0442\u0435 AppKey";
                e_message = "AppKey \u043e\u0442\u043a\u0440\u043e\u0435\u0442 %s \u0430\u043f\u0441\u043e\u043b\u044e\u0442\u043d\u043e \u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e. \u041a\u0440\u043e\u043c\u0435 \u0442\u043e\u0433\u043e, \u0438\u043c\u0435\u044f AppKey \u0432\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u0435 \u0434\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u043c\u043d\u043e\u0433\u043e \u0434\u0440\u0443\u0433\u0438\u0445 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439. \u041e\u0437\u043d\u0430\u043a\u043e\u043c\u0442\u0435\u0441\u044c \u0441\u0435\u0439\u0447\u0430\u0441. \u042d\u0442\u043e \u0437\u0430\u0439\u043c\u0435\u0442 \u0442\u043e\u043b\u044c\u043a\u043e\u043e\u0434\u043d\u043e \u043c\u0433\u043d\u043e\u0432\u0435\u043d\u0438\u0435.";
                e_positive = "\u0421\u043a\u0430\u0447\u0430\u0439\u0442\u0435 AppKey";
                e_negative = "\u0417\u0430\u043a\u0440\u043e\u0439\u0442\u0435";
            } else if ("ar".equals(lang)) {
                e_title = "\u062a\u0631\u0642\u064a\u0629 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0645\u062c\u0627\u0646\u0627! \u0641\u0642\u0637 \u0627\u062d\u0635\u0644 \u0639\u0644\u0649 \u0645\u0641\u062a\u0627\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642";
                e_message = "\u0645\u0641\u062a\u0627\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0633\u0648\u0641 \u064a\u0641\u062a\u062d %s \u0645\u0646 \u0645\u062d\u062a\u0648\u064a\u0627\u062a \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0645\u062c\u0627\u0646\u0627! \u0628\u0627\u0644\u0625\u0636\u0627\u0641\u0629 \u0627\u0644\u0649 \u0630\u0644\u0643 \u0645\u0646 \u062e\u0644\u0627\u0644 \u0648\u062c\u0648\u062f \u0645\u0641\u062a\u0627\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0633\u062a\u062d\u0635\u0644 \u0639\u0644\u0649 \u0645\u062d\u062a\u0648\u064a\u0627\u062a \u0639\u0638\u064a\u0645\u0629 \u0648\u062a\u0637\u0628\u064a\u0642\u0627\u062a \u0623\u062e\u0631\u0649 \u0631\u0627\u0626\u0639\u0629. \u062a\u0639\u0644\u0645 \u0627\u0644\u0645\u0632\u064a\u062f \u0627\u0644\u0627\u0646. \u0644\u0646 \u064a\u0633\u062a\u063a\u0631\u0642 \u0627\u0644\u0627\u0645\u0631 \u0633\u0648\u0649 \u062f\u0642\u064a\u0642\u0629 \u0648\u0627\u062d\u062f\u0629.";
                e_positive = "\u0627\u062d\u0635\u0644 \u0639\u0644\u0649 \u0645\u0641\u062a\u0627\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642";
                e_negative = "\u0623\u063a\u0644\u0642";

            } else if ("da".equals(lang)) {
                e_title = "Opgrader gratis! Med AppKey";
                e_message = "AppKey åbner %s helt gratis! Plus, med AppKey får du også fantastiske ting, i andre apps. Læs mere. Det tager kun et øjeblik.";
                e_positive = "Hent AppKey";
                e_negative = "Luk";

            } else if ("sw".equals(lang)) {
                e_title = "Upgrade kwa bure! Na AppKey";
                e_message = "AppKey inafungua %s bure kabisa! Plus, na AppKey unapata pia vitu vingine vizuri kutoka kwa programu nyingine. Soma zaidi. Inachukua muda mfupi tu.";
                e_positive = "Pata AppKey";
                e_negative = "Funga";

            }

            // PromoText gathers the localized defaults; each of the four pieces is then replaced
            // by its override when that override is non-null.
            PromoText promo = new PromoText();

            promo.title = e_title;
            promo.message = e_message;
            promo.actionLabel = e_positive;
            promo.closeLabel = e_negative;

            String promoTitle;
            if ((dialogTitleOverride != null)) {
                promoTitle = dialogTitleOverride;
            } else {
                promoTitle = promo.title;
            }

            String promoMessage;
            if ((dialogMessageOverride != null)) {
                promoMessage = dialogMessageOverride;
            } else {
                // Only the default message goes through String.format with feature. Example:
                // feature "Pro mode" in English gives "Unlock Pro mode for free with AppKey...";
                // an override is shown verbatim with no %s substitution.
                promoMessage = String.format(promo.message, feature);
            }

            String promoPositive;
            if ((dialogPositiveOverride != null)) {
                promoPositive = dialogPositiveOverride;
            } else {
                promoPositive = promo.actionLabel;
            }

            String promoNegative;
            if ((dialogNegativeOverride != null)) {
                promoNegative = dialogNegativeOverride;
            } else {
                promoNegative = promo.closeLabel;
            }


            // checkAccess passes 0 only when the package lookup throws NameNotFoundException, so
            // this branch covers the not-installed case and offers the market listing.
            if (reason == 0) {
                String marketUrl = String.format(this.marketUrlTemplate, this.appId);

                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                // setFlags replaces any existing flags; this one asks that the launched activity
                // be cleared from the task when the task is reset.
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                // AWARE is recorded once the dialog is being built, before the user taps either
                // button.
                this.trackFunnelStep(AKTracker.FunnelSteps.AWARE);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(promoTitle);

                Drawable iconImgDraw = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    iconImgDraw = createIconDrawable(activity);
                }

                // A null icon, as on pre-Gingerbread devices, leaves the dialog without one.
                builder.setIcon(iconImgDraw);
                builder.setMessage(promoMessage);
                // IntentLauncherListener receives both the URL and the prepared intent, so the
                // positive button's action is decided there rather than here.
                builder.setPositiveButton(promoPositive, new IntentLauncherListener(this, marketUrl, activity, marketIntent));
                builder.setNegativeButton(promoNegative, new NoOpClickListener(this));

                builder.show();
            } else {
                // AppKey is installed: hand over to its home screen
                Intent callerIntent = new Intent();
                callerIntent.setComponent(new ComponentName("com.calbevan.widget", "com.calbevan.app.HomeActivity"));
                // The extras tell the target activity who called (SDK), the reason code, and the
                // feature text, which is sent unformatted.
                callerIntent.putExtra("CALLERID", "SDK");
                callerIntent.putExtra("REASON", reason);
                callerIntent.putExtra("BENEFIT", feature);

                callerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                PackageManager packageManager = activity.getPackageManager();
                // Resolving first avoids calling startActivity on a component that cannot be
                // found, which would throw; when nothing resolves, this branch does nothing
                // visible.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(callerIntent, 0);
                canResolve = activities.size() > 0;

                if (canResolve) {
                    activity.startActivity(callerIntent);
                }
            }
        } catch (Exception ex) {
            logger.logError("Exception while prompting user", ex);
        }
    }

    /**
     * Reads the static flag at call time, so a later construction with analytics disabled also
     * silences steps from older instances.
     */
    final void trackFunnelStep(AKTracker.FunnelSteps step) {
        if (analyticsAllowed == true) {
            this.tracker.track(step);
        }
    }

    /**
     * Synchronized on the instance, so overlapping calls cannot interleave their writes to
     * accessCallback, serviceConnector and bound. The reason starts at 1 and ends as 0 (not
     * installed), 1 (installed but service not started) or 4 (bind failed or other exception); on
     * a successful bind it is set to 4 but never reported.
     */
    public final synchronized void checkAccess(AppKeyCheckerCallback callback) {

        logger.log(TAG, "Called");


        accessCallback = callback;
        boolean callerHasAccess = false;
        int accessReason = 1;

        try {
            logger.log(TAG, "Checking PackageManager to see if AppKey is installed");
            // Used only for its side effect: getPackageInfo throws NameNotFoundException when the
            // package is absent, and that leads to reason 0.
            mContext.getPackageManager().getPackageInfo("com.calbevan.widget", 0);
            logger.log(TAG, "AppKey is installed on this device");
            trackFunnelStep(AKTracker.FunnelSteps.INSTALLED);

            // Only bind when the AppKey service is already running
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            boolean appKeyRunning = false;
            // Scans every service the system reports. On newer Android releases getRunningServices
            // returns only the caller's own services, so this loop then finds nothing and the
            // reason stays 1.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("com.calbevan.widget.AppKeyService".equals(service.service.getClassName())) {
                    // Requires a service that was explicitly started; one that is merely bound by
                    // others does not count.
                    if (service.started) {
                        appKeyRunning = true;
                        break;
                    }
                }
            }

            logger.log(TAG, "appKeyRunning=" + appKeyRunning);

            if (appKeyRunning) {

                serviceConnector = new WidgetServiceConnection(this);

                Intent appKeyServiceIntent = new Intent();
                appKeyServiceIntent.setClassName("com.calbevan.widget", "com.calbevan.widget.AppKeyService");

                logger.log(TAG, "About to bindService");
                // Flags of 0 omit BIND_AUTO_CREATE, so binding never creates the service; that is
                // why the started-service scan above has to come first.
                this.bound = mContext.bindService(appKeyServiceIntent, this.serviceConnector, 0);
                logger.log(TAG, ".bindService(intent, mConnection, 0)=" + this.bound);

                if (bound == true) {
                    logger.log(TAG, "Bound to AppKeyService");
                    // Access is granted as soon as bindService reports success; the callback is
                    // not called here but is left to CallbackGuarantee below.
                    callerHasAccess = true;
                    accessReason = 4;

                } else {
                    logger.log(TAG, "Unable to bind to AppKeyService");
                    mContext.unbindService(this.serviceConnector);
                    callerHasAccess = false;
                    accessReason = 4;
                }
            } else {
                callerHasAccess = false;
            }

        } catch (PackageManager.NameNotFoundException ex) {
            logger.log(TAG, "AppKey is NOT installed on this device. message=" + ex.getMessage());
            callerHasAccess = false;
            accessReason = 0;
        } catch (Exception ex) {
            logger.logError("Exception occured while binding. message=" + ex.getMessage(), ex);
            callerHasAccess = false;
            accessReason = 4;
        }

        if (callerHasAccess == true) {
            try {
                CallbackGuarantee guaranteed = new CallbackGuarantee(this);
                // Runs on a new thread, so checkAccess returns without having delivered a result;
                // delivery and any waiting for the connection happen inside CallbackGuarantee.
                new Thread(guaranteed).start();
            } catch (Exception e) {
                logger.logError("Exception waiting to connect to service", e);
            }
        } else {
            // A denial is delivered synchronously on the calling thread, and the callback runs
            // before accessStatus is updated.
            accessCallback.dontAllow(accessReason);
            accessStatus = accessReason;
        }

    }

    /**
     * Opens the companion's home activity with CALLERID OPENUNLOCKED when it resolves. Otherwise
     * it reports "AppKey not installed", either as a toast or in the log, and all exceptions are
     * caught and logged.
     */
    public void openAppKey() {
        boolean canOpenAppKey = false;


        try {

            Intent callerIntent = new Intent();
            callerIntent.setComponent(new ComponentName("com.calbevan.widget", "com.calbevan.app.HomeActivity"));
            callerIntent.putExtra("CALLERID", "OPENUNLOCKED");
            // setFlags replaces any existing flags, so this intent carries only this one flag.
            callerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            PackageManager packageManager = mContext.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(callerIntent, 0);
            canOpenAppKey = activities.size() > 0;

            if (canOpenAppKey) {
                mContext.startActivity(callerIntent);
            } else {
                final String errMsg = "AppKey not installed";

                // A Toast needs a Looper, so it is shown only on the main thread; other threads
                // fall back to an info log, written when debug logging is on or the tag is
                // loggable.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
                } else {
                    if (AKTracker.debugLogging || Log.isLoggable(TAG, Log.INFO)) {
                        Log.i(TAG, errMsg);
                    }
                }
            }

        } catch (Exception ex) {
            logger.logError("Exception while trying to open AppKey", ex);
        }

    }


    /**
     * With the status still 99, checkAccess runs first, and CheckerCallbackWrapper keeps the
     * activity and feature to continue from the callback. Otherwise the stored denial reason goes
     * straight to promptOnUiThread.
     */
    public void promptUser(Activity activity, String feature) {
        if (accessStatus == 99) {
            //if the developer called promptUser before having already called checkAccess, run it for them
            //and then use the callback

            CheckerCallbackWrapper callbackWrapper = new CheckerCallbackWrapper(this, activity, feature);
            checkAccess(callbackWrapper);
        } else {

            promptOnUiThread(activity, accessStatus, feature);
        }
    }

    /**
     * Updates both the static flag here and AKTracker's own static setting, so the change applies
     * to every instance, not only this one.
     */
    public void setDebugLogging(boolean debugLogging) {
        AppKeyChecker.debugLogging = debugLogging;
        AKTracker.setDebugLogging(debugLogging);
    }

    /**
     * Passing null restores the localized default title.
     */
    public void setDialogTitle(String title) {
        this.dialogTitleOverride = title;
    }

    /**
     * Despite the parameter name, this replaces the whole dialog message, which is then shown
     * verbatim; the feature name is not inserted.
     */
    public void setDialogMessage(String title) {
        this.dialogMessageOverride = title;
    }

    /**
     * Replaces only the positive button's label; its action stays the market
     * IntentLauncherListener, and null restores the default.
     */
    public void setDialogPositiveButton(String title) {
        this.dialogPositiveOverride = title;
    }

    /**
     * Replaces only the negative button's label; its listener stays NoOpClickListener, and null
     * restores the default.
     */
    public void setDialogNegativeButton(String title) {
        this.dialogNegativeOverride = title;
    }
}
