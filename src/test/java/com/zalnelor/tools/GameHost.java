package com.zalnelor.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.AdView;
import com.zalnelor.cityrallyracing2014.AppActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The Robolectric host of the tests: it installs the billing service stand-in as the Play Store's,
 * launches the app as Android does, and reads what was logged.
 */
final class GameHost
{
    static final String REMOVE_ADS = "com.zalnelor.cityrallyracing2014.removeads";

    private GameHost()
    {
    }

    /** Registers the service as the installed billing service, resolvable and bindable. */
    static void installBillingService(InAppBillingService service)
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(InAppBillingService.ACTION_BIND).setPackage(InAppBillingService.PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = InAppBillingService.PACKAGE;
        info.serviceInfo.name = InAppBillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName()), service);
    }

    static InAppBillingService store()
    {
        return new InAppBillingService(RuntimeEnvironment.getApplication()).addProduct(REMOVE_ADS, "€1.99", "Remove ads");
    }

    /** Launches the app with the given store installed and waits until billing's start is done. */
    static ActivityController<AppActivity> launch(InAppBillingService billingService)
    {
        installBillingService(billingService);
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        waitForLog("cocos2dcpp", "setRemoveAdsPriceString: €1.99");
        return controller;
    }

    static ActivityController<AppActivity> launch()
    {
        return launch(store());
    }

    static List<String> log(String tag)
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the UI thread's tasks, those that billing's worker threads post too, until the message is logged. */
    static void waitForLog(String tag, String message)
    {
        for (int i = 0; i < 500 && !log(tag).contains(message); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        assertTrue(tag + " did not log: " + message + " in " + log(tag), log(tag).contains(message));
    }

    static AdView banner(AppActivity activity)
    {
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < frame.getChildCount(); i++)
        {
            if (frame.getChildAt(i) instanceof AdView)
            {
                return (AdView) frame.getChildAt(i);
            }
        }
        throw new AssertionError("no banner in the engine frame");
    }

    /** Reads a private field of an instance, or a static one when owner is a class. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException
    {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true)
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner instanceof Class ? null : owner);
            }
            catch (NoSuchFieldException e)
            {
                type = type.getSuperclass();
                if (type == null)
                {
                    throw e;
                }
            }
        }
    }
}
