/*
 * Decides whether to prompt for an app update or show a notice. It uses a four-line control file
 * fetched from cloud storage and a small binary state file in the cache directory. doSysLoad runs
 * first: it restores the saved state and, when more than Constants.CHECKSERVERTIMER milliseconds
 * have passed since the last fetch, calls askNewVersion, which downloads the control file on a
 * worker thread. The result is posted back to the main thread through handler. fileGet then marks
 * the file as pending, and when isFront is set, AnaRefreshFile parses it into Sysconfig and
 * doNotifyUser shows the update dialog, which falls through to showNotify for any notice. Each
 * decision ends in doSysSave so the fields survive restarts.
 */
package com.calvovel.memlisten;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.calvovel.memlisten.alertdlg.SweetAlertDialog;
import com.sina.cloudstorage.SDKGlobalConfiguration;
import com.sina.cloudstorage.auth.AWSCredentials;
import com.sina.cloudstorage.auth.BasicAWSCredentials;
import com.sina.cloudstorage.services.scs.SCSClient;
import com.sina.cloudstorage.services.scs.model.S3Object;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class VersionCheck {
    /**
     * Activity used for the cache directory, dialogs, starting view intents and finishing on a
     * forced update; set once by the constructor.
     */
    Activity context;
    /**
     * Set by doSysLoad when the last fetch is older than the check interval; only then does
     * doSysLoad start a download.
     */
    private Boolean bAskNewVersion = false;

    /**
     * True from a successful download until the user answers the dialog; persisted, and cleared on
     * load unless a recorded forced version is still above the running one.
     */
    public Boolean bNeedAnaFile = false; // 需要分析更新文件
    /**
     * Zero means unset: doSysSave replaces zero with the current time, which the forced-update
     * path relies on to stamp its exit time.
     */
    public long nAskFileTime = 0;  // 下载更新文件时间
    /**
     * Created on the main looper by askNewVersion; fileCallBack and download post through it, so
     * it must exist before either runs.
     */
    Handler handler = null;
    public String sCurAskFile = ""; // 下载的文件
    public String sCurAskFileDst = ""; // 下载到本地的文件

    /**
     * The one dialog shared by the update prompt and the notice; null when nothing is showing,
     * which AnaRefreshFile checks before prompting again.
     */
    public SweetAlertDialog versionDlg = null;
    public int noAskVersion = 0; // 不需要升级的版本
    public int lastNotifyNo = 0; // 不需要显示的通知
    public Boolean bShowNotify = false; // 显示系统通知状态
    public Boolean bMustRefresh = false; // 版本过低必须更新
    public int mustVersion = 0; // 系统低版本
    /**
     * Never assigned in this class; when false, fileGet leaves a downloaded file pending in
     * bNeedAnaFile instead of parsing it.
     */
    public Boolean isFront  =false; // 是不是前台，前台才能使用donotify

	VersionCheck(Activity activity)
    {
        context = activity;
    }

    // 分析更新文件
    public void AnaRefreshFile(){
        // Runs only when a downloaded control file is pending and no dialog is open, so repeated
        // calls while a prompt is up do nothing.
        if(bNeedAnaFile && (versionDlg == null || !versionDlg.isShowing())){ // 对话框还在显示就不再弹出
            String sCurFile = context.getCacheDir().getAbsolutePath() + Constants.LocalNewVersionFile;
            File checkFile = new File(sCurFile);
            Boolean bOk = false;
            if (checkFile.exists()) { // 检测控制文件是否存在
                try {
                    FileInputStream inputStream = new FileInputStream(checkFile);
                    InputStreamReader in = new InputStreamReader(inputStream);
                    BufferedReader reader = new BufferedReader(in);

                    String inputLine = null;
                    int nLine = 0;
                    Boolean bAllOk = true;
                    // Lines are positional: 0 check-mode list, 1 version info, 2 notice text, 3
                    // notice URL; a short file stops at the first null and keeps whatever lines
                    // were parsed.
                    while (nLine<4 && bAllOk) {
                        // 读取4行的内容
                        inputLine = reader.readLine();

                        if (inputLine!=null) {
                            // A line that fails to parse is logged and skipped without stopping
                            // the remaining lines.
                            try {
                                if (nLine == 0) {
                                    Sysconfig.anaCheckModel(inputLine);
                                }else if(nLine == 1){
                                    Sysconfig.anaVersion(inputLine);
                                } else if (nLine == 2) {
                                    Sysconfig.anaNotify(inputLine);
                                } else if(nLine == 3){
                                    Sysconfig.anaNotifyURL(inputLine);
                                }
                            }catch (Exception eLn)
                            {
                                eLn.printStackTrace();
                            }
                            nLine++;
                        }else {
                            bAllOk = false;
                        }
                    } // 读取完成

                    // Opening and reading the file counts as success even when it had fewer than
                    // four lines or a line failed to parse.
                    bOk = true;
                    reader.close();

                } catch (FileNotFoundException e) {
                    bOk = false;
                } catch (IOException e) {
                    bOk = false;
                }

            }

            // On success doNotifyUser decides what to show; a missing or unreadable file just
            // drops the pending flag.
            if(bOk){
                // 通知用户更新
                doNotifyUser();
            }else{
                bNeedAnaFile = false;
            }
        }
    }


    //显示通知，决定显示
    public void showNotify(){
        // Nothing to show when the notice type is 0 or this notice number was already shown; any
        // open dialog, including the update prompt that called here, is closed.
        if(Sysconfig.nNotifyType ==0 || lastNotifyNo == Sysconfig.nNotifyNo){
            // 还原需要显示通知的信息，并且点击
            if(versionDlg != null) {
                versionDlg.dismiss();
                versionDlg = null;
            }

            return;
        }

        // Recorded before showing so each notice number appears once; the doNotifyUser paths that
        // call here persist it with doSysSave.
        lastNotifyNo = Sysconfig.nNotifyNo;

        // Reuses the dialog still open from the update prompt's buttons, otherwise creates one.
        if(versionDlg == null) {
            versionDlg = new SweetAlertDialog( context, 0,false);
        }
        versionDlg.setTitleText("通知");
        versionDlg.setContentText(Sysconfig.sShowNotify);
        // Type 2 adds a button that opens Sysconfig.sNotifyAppUrl; any other nonzero type shows
        // the text with only a close button.
        if(Sysconfig.nNotifyType==2){  // 如果是可以点击网址
            versionDlg.setConfirmText( "去看看");
            versionDlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri
                            .parse(Sysconfig.sNotifyAppUrl);
                    intent.setData(content_url);
                    context.startActivity(intent);

                    // Nulling the field lets AnaRefreshFile prompt again later.
                    versionDlg.dismiss();
                    versionDlg = null;
                }
            });
            versionDlg.setCancelText( "退出");
            versionDlg.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    versionDlg.dismiss();
                    versionDlg = null;
                }
            });
        }else{
            versionDlg.hideCancelBtn();
            versionDlg.setConfirmText( "退出");
            versionDlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    versionDlg.dismiss();
                    versionDlg = null;
                }
            });
        }

        versionDlg.show();

    }

    // 通知用户版本更新
    public void doNotifyUser(){
        // Prompts only when the server version is newer than the running one and the user has not
        // skipped that exact version; e.g. MyVersion 5, nCurVersion 7, noAskVersion 7 goes
        // straight to showNotify.
        if(Constants.MyVersion < Sysconfig.nCurVersion && noAskVersion != Sysconfig.nCurVersion)  // 需要更新的版本
        {
            versionDlg = new SweetAlertDialog( context, 3,false);
            versionDlg.setTitleText("新版本更新提示");
            // Below nMinVersion the prompt has no cancel button and records mustVersion, which
            // doSysLoad compares with the running version to decide whether a pending file is
            // kept.
            if(Constants.MyVersion < Sysconfig.nMinVersion){  // 现在的版本不可以运行了，只能去下载
                versionDlg.setContentText("您的版本太低，无法运行，需要 立即更新！" + Sysconfig.sShowVersion);
                versionDlg.hideCancelBtn();
                bMustRefresh = true;
                mustVersion = Sysconfig.nMinVersion;
            }
            else if(noAskVersion != Sysconfig.nCurVersion) {  // 该版本也没有询问过
                // The optional path offers 不更新, which turns the same dialog into a second question
                // about whether to be reminded of this version.
                versionDlg.setContentText("有新的版本发布了，您需要更新吗？" + Sysconfig.sShowVersion);
                versionDlg.setCancelText( "不更新");
                bMustRefresh = false;
                mustVersion = 0;
                versionDlg.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        versionDlg.setContentText("下次提醒该版本吗！");
                        versionDlg.setCancelText("不提醒");
                        versionDlg.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // 不提醒 stores this version in noAskVersion so later checks skip it;
                                // both answers then hand over to showNotify and persist the state.
                                noAskVersion = Sysconfig.nCurVersion;
                                showNotify();
                                bNeedAnaFile = false;
                                doSysSave();
                            }
                        });
                        versionDlg.setConfirmText("提醒");
                        versionDlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // 提醒 clears the skip so the same version is offered again next
                                // time.
                                noAskVersion = 0;
                                showNotify();
                                bNeedAnaFile = false;
                                doSysSave();
                            }
                        });
                    }
                });
            }
            // The update button serves both paths: it opens Sysconfig.sAppUrl, and for a forced
            // update also saves and closes the activity.
            versionDlg.setConfirmText( "更新");
            versionDlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri
                            .parse(Sysconfig.sAppUrl);
                    intent.setData(content_url);
                    context.startActivity(intent);

                    versionDlg.dismiss();
                    versionDlg = null;
                    bNeedAnaFile = false;
                    if(bMustRefresh){ // 如果必须升级，就退出系统
                        // Zeroing makes doSysSave stamp the current time, so the next doSysLoad
                        // waits a full interval before fetching again.
                        nAskFileTime = 0;
                        doSysSave();
                        context.finish();
                    }
                }
            });

            versionDlg.show();
        }else { // 已经显示
            // 显示系统通知
            showNotify();
            // No prompt is needed, so the file counts as handled and that is persisted.
            bNeedAnaFile = false;
            doSysSave();
        }

    }

    // 保存配置
    public void doSysSave(){
        // The write order must match doSysLoad exactly: time, pending flag, skipped version, last
        // notice, must-version, MarketNum check flags, then 30 fixed filler records; changing one
        // side alone misreads every later field.
        String sCurFile = context.getCacheDir().getAbsolutePath() + Constants.sysfile;
        File checkFile = new File(sCurFile);
        try {
            ObjectOutputStream out = new ObjectOutputStream(
                    new FileOutputStream(checkFile));


            if (nAskFileTime==0){
                nAskFileTime = System.currentTimeMillis();
            }

            out.writeLong(nAskFileTime);
            out.writeBoolean(bNeedAnaFile);  // 是否最后更新了文件
            out.writeInt(noAskVersion);  // 不需要更新的版本
            out.writeInt(lastNotifyNo);
            out.writeInt(mustVersion); // 低版本状态
            int i;
            // 检测项
            for(i = 0; i < Constants.MarketNum; i++){
                out.writeBoolean(Sysconfig.bCheckModeList[i]);
            }

            // Fixed filler records pad the file; doSysLoad reads and discards them.
            for(i = 0; i < 30; i++){  // 占位数据
                out.writeBoolean(false);
                out.writeUTF("的水力发电就是");
                out.writeBoolean(true);
            }
            // Write failures are ignored; the in-memory fields keep their values.
            out.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

    }


    /**
     * Must run before the other methods: it installs the default check-mode list, creates the
     * shared client that askNewVersion and download need, restores the saved state and decides
     * whether to fetch.
     */
    public void doSysLoad(){
        Boolean bOk;
        bOk = false;
        // 默认进行检测
        try {
            // Defaults come first so check modes are set even without a state file; a saved list,
            // if read, overwrites them.
            Sysconfig.anaCheckModel("false,true,true,true,false,true,true,false");
        }catch (Exception eLn)
        {
        }

        AWSCredentials credentials = new BasicAWSCredentials(
                "YOUR_ACCESS_KEY", "YOUR_SECRET_KEY");
        Constants.con = new SCSClient(credentials);

        // 读取配置文件
        String sCurFile = context.getCacheDir().getAbsolutePath() + Constants.sysfile;
        File checkFile = new File(sCurFile);
        long nCur = System.currentTimeMillis();
        if(checkFile.exists()){ // 检测控制文件是否存在
            try {
                ObjectInputStream in = new ObjectInputStream(
                        new FileInputStream(checkFile));

                nAskFileTime = in.readLong();
                bNeedAnaFile = in.readBoolean();
                noAskVersion = in.readInt();
                lastNotifyNo = in.readInt();
                mustVersion = in.readInt();
                // A pending file is kept only while a recorded forced version is above the running
                // one; mustVersion 0 always clears it.
                if(mustVersion <= Constants.MyVersion){
                    bNeedAnaFile = false;
                }
                int i;
                // 检测项
                for(i = 0; i < Constants.MarketNum; i++){
                    Sysconfig.bCheckModeList[i] = in.readBoolean();
                }

                // Filler records are read only to keep the stream aligned with what doSysSave
                // wrote.
                for(i = 0; i < 30; i++){
                   in.readBoolean();
                    in.readUTF();
                    in.readBoolean();
                }

                in.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }

            // 距离上次下载配置文件超过两天
            if(nCur - nAskFileTime>Constants.CHECKSERVERTIMER){
                bAskNewVersion = true;
            }else{
                bAskNewVersion = false;
            }

            if(bNeedAnaFile) // 如果存在最新的更新文件，但没有处理，那么先处理他
            {
                sCurFile = context.getCacheDir().getAbsolutePath() + Constants.LocalNewVersionFile;
                checkFile = new File(sCurFile);
                if(!checkFile.exists())
                {
                    //  没有找到最新的更新文件（可能被删除了）
                    bNeedAnaFile = false;
                }else{
                    // A pending file on disk suppresses the fetch so it is not overwritten before
                    // it is parsed.
                    bAskNewVersion = false;
                }
            }

            bOk = true;
        }

        // First run: stamp the current time and save, so the first fetch waits one full interval.
        if(!bOk){  // 配置文件不存在
            nAskFileTime = nCur;
            doSysSave();
            bAskNewVersion = false;
            bNeedAnaFile = false;
        }

        if(bAskNewVersion)
        {
            askNewVersion();
        }
    }


    // 文件下载回调
    private void fileGet(final String requestResult,final Boolean bRet){
        // Only success changes state: the file is marked pending with a fresh timestamp and saved
        // before any parsing, so a restart still sees it.
        if (bRet)
        {
            bNeedAnaFile = true;
            nAskFileTime = System.currentTimeMillis();
            doSysSave();
            // 前台 判定是不是需要用户进行更新
            if(isFront){
                AnaRefreshFile();
            }

        }


    }
    // 文件下载完成回调，更新文件读取状态
    private void fileCallBack(final String requestResult,final Boolean bRet){

        // Runs fileGet on the main thread because it may show dialogs; when already there, it runs
        // directly.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Runnable r = new Runnable() {
                public void run() {
                    fileGet(requestResult,bRet);
                }
            };
            handler.post(r);
        }else {
            fileGet(requestResult,bRet);
        }
    }

    //  发起查询是不是可以更新
    public Boolean askNewVersion(){
        // 增加时间误差
        SDKGlobalConfiguration.setGlobalTimeOffset(-300);

        Boolean bRet = false;
        // Returns false without fetching when doSysLoad has not created the client.
        if (Constants.con == null) {
            //  没有连接
            bRet = false;
        }else {
            // Created before the thread starts so the worker can post its result back.
            handler = new Handler(context.getMainLooper());

            sCurAskFile = Constants.SCSSYSFilePath;
            sCurAskFileDst = context.getCacheDir().getAbsolutePath() + Constants.LocalNewVersionFile;
            // Any exception from download, including a failed getObject, is posted as a false
            // result.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(sCurAskFile, sCurAskFileDst );
                    } catch (final Exception e) {
                        final String errorMsg = e.getLocalizedMessage();
                        Runnable r = new Runnable() {
                            public void run() {
                                fileCallBack(errorMsg, false);
                            }
                        };
                        handler.post(r);
                    }

                }
            });
            thread.start();

            // True means a fetch was started, not that it succeeded.
            bRet = true;
        }


        return bRet;
    }


    // 文件下载
    public void download(String sFile, String sDestFile) throws Exception {
        // Streams the object from Constants.BucketName into sDestFile in 1 KB chunks, then posts
        // the outcome through handler; handler and Constants.con must already be set.
        String sRet = "文件召唤失败";
        Boolean bRet = false;
        S3Object scsObject = Constants.con.getObject(
                Constants.BucketName, sFile);
        InputStream in = scsObject.getObjectContent();
        byte[] buf = new byte[1024];
        int count = -1;


        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(sDestFile));

            while (true) {
                count = in.read(buf);
                if (count == -1) {
                    break;
                }

                // Checked after each read so an interrupted thread stops before writing the chunk;
                // Thread.interrupted also clears the flag.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                out.write(buf, 0, count);
            }

        } catch (FileNotFoundException e) {
            // file not exists
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // a file cut short is not reported as downloaded
            throw e;
        } catch (InterruptedException e) {
            // interrupted
            e.printStackTrace();
            throw e;
        } finally {
            // ensure the socket is closed on the case of the thread has been
            // interrupted
            SDKGlobalConfiguration.setGlobalTimeOffset(0);

            // Success is reported only when both streams close without error; rethrown IOException
            // and interruption reach askNewVersion's worker, which posts a false result instead.
            try {
                out.close();
                in.close();
                sRet = "文件召唤成功";
                bRet = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final String resultStr = sRet;
        final Boolean result = bRet;
        Runnable r = new Runnable() {
            public void run() {
                fileCallBack(resultStr, result);
            }
        };
        // Posting through handler brings fileGet onto the main thread.
        handler.post(r);
    }

}
