/*
 * Connects to a separate analysis service over a bound Messenger and sends it ECG data.
 * BindService resolves the service action to one explicit component and binds to it; psaConnection
 * then stores the service Messenger that SendAnalysisRequest needs. Requests made before the
 * connection arrives are answered locally with RESULT_DISABLED. Each request writes the ECG text
 * to a file, grants the service read access to its FileProvider Uri, and sends that Uri with a
 * reply Messenger built on the caller's Handler.
 */
package ru.caltano.psmobile.analysis;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import ru.caltano.psmobile.BluetoothTestActivity;

public class PSAController {
    private static final String TAG = "PSAController";
    /**
     * The message what code the service receives for an analysis request.
     */
    private static final int START_ANALYSIS = 29828;

    private Context context;
    /**
     * psaBound tells UnbindService whether unbindService must be called. psaMessenger is non-null
     * only between onServiceConnected and onServiceDisconnected.
     */
    private boolean psaBound = false;
    private Messenger psaMessenger = null;

    public PSAController(Context context) {
        this.context = context;
    }

    public void BindService() {
        // Binding is attempted only when exactly one installed service answers this action;
        // otherwise createExplicitIntent returns null and nothing is bound.
        Intent intent = createExplicitIntent("com.caltano.PSAnalyzerService.PSAnalyzerService");

        if (intent != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (!context.bindService(intent, psaConnection, Context.BIND_AUTO_CREATE)) {
                context.unbindService(psaConnection);
                Log.e(TAG, "Service didn't started: failed to bind service");
            } else
                psaBound = true;
        } else {
            Log.d(TAG, "Service didn't started: failed to create intent");
        }
    }

    /**
     * The result arrives on replyMessengerHandler in one of two ways: from the service through
     * msg.replyTo, or as a local ANALYSIS_RESPONSE with arg1 set to RESULT_DISABLED when no
     * messenger is connected.
     */
    public void SendAnalysisRequest(String ecgData, Handler replyMessengerHandler) {
        Messenger replyMessenger = new Messenger(replyMessengerHandler);

        if (psaMessenger != null) {
            // Each call overwrites the same ecgTestData.xml file, so only the latest data is
            // available at the Uri.
            Uri fileUri = writeDataToExportFolder(ecgData);
            // Read permission is granted per Uri to the service's package, because that package
            // does not own this app's FileProvider.
            context.grantUriPermission("com.caltano.PSAnalyzerService", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Message msg = Message.obtain(null, START_ANALYSIS, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putParcelable("Uri", fileUri);
            msg.replyTo = replyMessenger;
            msg.setData(bundle);
            try {
                psaMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // Service not connected: reply locally with the "disabled" result code in arg1
            Message msg = Message.obtain(null, BluetoothTestActivity.ANALYSIS_RESPONSE, AnalysisResult.RESULT_DISABLED, 0);
            try {
                replyMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            String str = msg.getData().getString("response");
            Log.d(TAG, "Incoming message with text: " + str);
            Message answerMessage = new Message();
            answerMessage.setData(msg.getData());
            super.handleMessage(msg);
        }
    }


    public void UnbindService() {
        if (psaBound) {
            context.unbindService(psaConnection);
            psaBound = false;
        }
    }

    /**
     * Turns an implicit action into an explicit Intent by asking the package manager for matching
     * services. Zero or several matches give null; exactly one match gives a copy of the intent
     * with that service's package and class set.
     */
    private Intent createExplicitIntent(String intentName) {
        Intent theIntent = new Intent(intentName);

        // the given intent is implicit
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentServices(theIntent, 0);
        if (resInfo == null || resInfo.size() != 1)
            return null;

        ResolveInfo serviceInfo = resInfo.get(0);
        String serviceClass = serviceInfo.serviceInfo.name;
        String servicePackage = serviceInfo.serviceInfo.packageName;
        ComponentName component = new ComponentName(servicePackage, serviceClass);
        Intent explicitIntent = new Intent(theIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    private ServiceConnection psaConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            psaMessenger = new Messenger(service);
            // psaBound gates UnbindService. It is set once bindService accepts, and again here.
            psaBound = true;
            Log.e(TAG, "onPSAServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e(TAG, "onPSAServiceDisconnected");
            // The binding stays until UnbindService; only the messenger is gone.
            psaMessenger = null;
        }
    };

    /**
     * Writes xmlText in the platform default charset to files/ecgTestData.xml and returns the
     * file's FileProvider content Uri. If the write fails, or the provider does not cover the
     * file, it logs the error and returns the Uri parsed at the start.
     */
    private Uri writeDataToExportFolder(String xmlText) {
        Uri reportFileUri = Uri.parse("");
        try {
            File path = context.getFilesDir();
            File file = new File(path, "ecgTestData.xml");
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(xmlText.getBytes());
            stream.close();
            reportFileUri = FileProvider.getUriForFile(context, "ru.caltano.psmobile.fileprovider", file);
        } catch (IOException ex) {
            Log.e("Exception", "File write failed: " + ex.toString());
        } catch (IllegalArgumentException ex) {
            Log.e("File Selector", "ECGData file can't be shared");
        }
        return reportFileUri;
    }
}
