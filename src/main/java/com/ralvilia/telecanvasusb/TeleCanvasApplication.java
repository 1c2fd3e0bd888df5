package com.ralvilia.telecanvasusb;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class TeleCanvasApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        // ACRA.init runs here, after super.attachBaseContext gives the builder a working context
        // and before onCreate, so failures later in start-up are reported too.
        super.attachBaseContext(base);
        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);
        builder.withBuildConfigClass(BuildConfig.class)
                .withReportSendSuccessToast("Error Reported To Admin")
                .withReportSendFailureToast("Failed To Report Error To Admin")
                .withReportFormat(StringFormat.JSON);
        // Reports go as JSON bodies in POST requests, and the sender plugin is switched on
        // explicitly. The system property telecanvas.report.uri points them at another server.
        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                .withHttpMethod(HttpSender.Method.POST)
                .withUri(System.getProperty("telecanvas.report.uri", "http://203.0.113.10:8080/smartbus/acra/TeleCanvasUSB"))
                .withEnabled(true);
        ACRA.init(this, builder);
    }
}
