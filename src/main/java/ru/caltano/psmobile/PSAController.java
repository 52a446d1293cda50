/*
 * Connects to an external analysis service through Android Messengers and sends it ECG data as a
 * readable content URI. BindService must come first; onServiceConnected then stores the service
 * Messenger that SendAnalysisRequest needs. Each request writes the data to one XML file in app
 * storage, grants read access to its URI and sends it, with replies going to the caller's Handler.
 * If no service Messenger exists yet, the caller's Handler gets an immediate ANALYSIS_RESPONSE
 * carrying RESULT_DISABLED.
 */
package ru.caltano.psmobile;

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

public class PSAController {

    private static final int START_ANALYSIS = 29828;

    private static final String TAG = "PSAController";

    private Context context;
    private boolean psaBound = false;
    private Messenger psaMessenger = null;

    public PSAController(Context context){
        this.context = context;
    }

    public void BindService(){
        // Binding needs an explicit intent on current Android, so the action is first resolved to
        // one concrete service; without a match nothing is bound and only a log line is written.
        Intent intent =  createExplicitIntent("com.caltano.PSAnalyzerService.PSAnalyzerService");

        if (intent != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.bindService(intent, psaConnection, Context.BIND_AUTO_CREATE);
        }else
            Log.d(TAG, "Service didn't started: failed to create intent");
    }

    public void SendAnalysisRequest(String data, Handler reqHandler){

        Messenger messenger = new Messenger(reqHandler);

        if (psaMessenger != null) {
            // Each request overwrites the same data file, so a new request replaces the file a
            // previous one pointed to.
            Uri uri = writeDataToExportFolder(data);

            // The grant lets the service package open the FileProvider URI, which it could not
            // read otherwise.
            context.grantUriPermission("com.caltano.PSAnalyzerService", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Message msg = Message.obtain(null, START_ANALYSIS, 0, 0);

            //создаем bundle объект и кладем туда Uri файла с данными
            Bundle bundle = new Bundle();
            bundle.putParcelable("Uri", uri);

            // replyTo carries the caller's Handler, so the service's answer goes straight to it
            // rather than to this class.
            msg.replyTo = messenger;

            //кладем данные в сообщение
            msg.setData(bundle);

            try {
                //отправляем сообщение анализатору
                psaMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            //анализатор не привязан, возвращаем сообщение об ошибке
            Message msg = Message.obtain(null, BluetoothTestActivity.ANALYSIS_RESPONSE, AnalysisResult.RESULT_DISABLED, 0);
            try {
                messenger.send(msg);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }
    public void UnbindService(){
        // The psaBound check keeps unbindService from being called without a live binding.
        if (psaBound) {
            context.unbindService(psaConnection);
            psaBound = false;
        }
    }

    private ServiceConnection psaConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            psaMessenger = new Messenger(service);
            psaBound = true;
            Log.e(TAG,"onPSAServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG,"onPSAServiceDisconnected");
            psaBound = false;
        }
    };

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            //считываем данные из сообщения в строку
            Bundle replyBundle = msg.getData();
            String text = msg.getData().getString("response");

            Log.d(TAG, "Incoming message with text: " + text);

            Message incomingMessage = new Message();
            incomingMessage.setData(replyBundle);
            super.handleMessage(msg);

        }
    }

    /**
     * Returns null unless exactly one installed service handles the action, so both no match and
     * several matches block binding.
     */
    private Intent createExplicitIntent(String action) {
        Intent implicitIntent = new Intent(action);

        // выбор списка сервисов с соответствующим action
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(implicitIntent, 0);

        if (resolveInfoList == null || resolveInfoList.size() != 1) {
            return null;
        }

        ResolveInfo serviceInfo = resolveInfoList.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    private Uri writeDataToExportFolder(String testData){
        Uri uri = Uri.parse("");
        try {
            File path = context.getFilesDir();
            File file = new File(path, "ecgTestData.xml");

            FileOutputStream stream = new FileOutputStream(file);
            // getBytes uses the platform default charset.
            stream.write(testData.getBytes());
            stream.close();

            // The authority must match a FileProvider declared by the app, and the file must lie
            // in a path it shares; otherwise IllegalArgumentException is thrown and caught below.
            uri = FileProvider.getUriForFile(context,"ru.caltano.psmobile.fileprovider", file);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }catch (IllegalArgumentException e) {
            Log.e("File Selector", "ECGData file can't be shared");
        }

        return uri;
    }
}
