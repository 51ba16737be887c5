package com.calratra.rompackage;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.util.EncodingUtils;
import org.w3c.dom.Element;

public class MainActivity extends Activity {
	private Context context = this;
	private String TAG = "RomLoader";
	private static int ResumeCount = 0;
	private int pid_emulator = 0;
	private Component comp = null;
	private boolean IsEmulatorInstalled = false;
	private InstalledBroadcastReceiver mInstalledBroadcastReceiver = null;
	private boolean ResumeGame = false;
	private boolean CreateGame = true;
	private int pid_Emulator = 0;

	class Component {
		private String gameName = null;
		private String emulator = null;
		private String romFilePath = null;
		private String emulator_device = null;
		private String romFilePath_device = null;
		private String packageName_Inject = null;
		private String packageName_Emulator = null;
		private String lanucherActivity_Inject = null;
		private String lanucherActivity_Emulator = null;
		public Component(String compFilePath) {
			Log.i(TAG, "2-1、Component()");
			try {
				InputStream is = context.getAssets().open(compFilePath);
				Element rootElement = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder().parse(is).getDocumentElement();
				gameName = rootElement.getElementsByTagName("gameName").item(0)
						.getTextContent();
				emulator = rootElement.getElementsByTagName("emulator").item(0)
						.getTextContent();
				romFilePath = rootElement
						.getElementsByTagName("romFilePath").item(0)
						.getTextContent();
				packageName_Inject = getPackageName();
				packageName_Emulator = rootElement
						.getElementsByTagName("packageName_Emulator").item(0)
						.getTextContent();
				lanucherActivity_Inject = rootElement
						.getElementsByTagName("lanucherActivity_Inject")
						.item(0).getTextContent();
				lanucherActivity_Emulator = rootElement
						.getElementsByTagName("lanucherActivity_Emulator")
						.item(0).getTextContent();

				String GameStorageDir = Environment
						.getExternalStorageDirectory()
						+ "/GameStorageDir";
				CreateGameStorageDirtory(GameStorageDir);

				emulator_device = GameStorageDir + "/" + emulator;
				romFilePath_device = GameStorageDir + "/" + romFilePath;

				Log.i("romloader", "2-1-1、gameName:" + gameName
						+ "\n\r2-1-2、emulator:" + emulator
						+ "\n\r2-1-3、romFilePath:" + romFilePath
						+ "\n\r2-1-4、packageName_Inject:" + packageName_Inject
						+ "\n\r2-1-5、packageName_Emulator:"
						+ packageName_Emulator
						+ "\n\r2-1-6、lanucherActivity_Inject:"
						+ lanucherActivity_Inject
						+ "\n\r2-1-7、lanucherActivity_Emulator:"
						+ lanucherActivity_Emulator
						+ "\n\r2-1-8、emulator_device:" + emulator_device
						+ "\n\r2-1-9、romFilePath_device:"
						+ romFilePath_device);

			} catch (Exception e) {
				AlertDialogExit("Component()", e);
				e.printStackTrace();
			}

		}

		public String GetEmulatorPackageName() {
			return this.packageName_Emulator;
		}

		public String GetRomFilePath() {
			return this.romFilePath;
		}

		public String GetGameActivity() {
			return this.lanucherActivity_Emulator;
		}
	}

	@SuppressWarnings("deprecation")
	private void AlertDialogInstall(final String ApkFilePath) {
		final AlertDialog install_Alert = new AlertDialog.Builder(this)
				.setTitle("游戏提示")
				.setMessage("游戏需要内置模拟器支持\n\r点击OK准备安装模拟器\n\r")
				.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										"android.intent.action.VIEW");
								intent.setDataAndType(
										Uri.fromFile(new File(ApkFilePath)),
										"application/vnd.android.package-archive");
								startActivity(intent);
							}
						}).create();
		install_Alert.setCanceledOnTouchOutside(false);
		install_Alert.show();

	}

	private void AlertDialogExit(String Title, Exception ex) {
		String Message = "";
		if (ex == null) {
			Message = "";
		} else {
			Message = ex.getMessage();
		}

		AlertDialog ConfigErr_Alert = new AlertDialog.Builder(this)
				.setTitle(Title)
				.setMessage("\n\r" + Message)
				.setNegativeButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setPositiveButton("反馈",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								new AlertDialog.Builder(context).setMessage("谢谢您的反馈,我们会第一时间进行处理.").setPositiveButton("退出", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog2, int which2) {
										finish();
									}
								}).create().show();
							}
						}).create();
		ConfigErr_Alert.setCanceledOnTouchOutside(false);
		ConfigErr_Alert.show();

	}

	private void AlertDialogExit(String Title, String Msg) {
		Exception ex = new Exception(Msg);
		AlertDialogExit(Title, ex);
	}

	private void CopyFile2SDcard(String srcFile, String dstFile) {
		try {
			OutputStream myOutput = new FileOutputStream(dstFile);
			InputStream myInput = getAssets().open(srcFile);
			byte[] buffer = new byte[1024];
			int length = myInput.read(buffer);
			while (length > 0) {
				myOutput.write(buffer, 0, length);
				length = myInput.read(buffer);
			}
			myOutput.flush();
			myInput.close();
			myOutput.close();
		} catch (Exception ex) {

			AlertDialogExit("CopyFile2SDcard()", ex);
			ex.printStackTrace();
		}
	}

	private void CreateGameStorageDirtory(String DirName) {
		File destDir = new File(DirName);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
	}

	private boolean CheckIsInstall(String PackageName) {
		PackageManager pm = getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(PackageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}

		return installed;
	}

	private boolean CheckProcess_IsExists(String ProcessName) {
		boolean flag = false;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runAppProcessInfoList = am
				.getRunningAppProcesses();
		for (RunningAppProcessInfo runAppProcessInfo : runAppProcessInfoList) {
			if (runAppProcessInfo.processName.equals(ProcessName)) {
				if (ProcessName == "com.fastemulator.gba:emulator") {
					pid_Emulator = runAppProcessInfo.pid;
				}
				if (runAppProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					Log.i(TAG, runAppProcessInfo.processName
							+ " --> [IMPORTANCE_BACKGROUND]"
							+ runAppProcessInfo.importance);
					flag = false;
				}
				if ((runAppProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
						|| (runAppProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE)) {
					Log.i(TAG, runAppProcessInfo.processName
							+ " --> [IMPORTANCE_FOREGROUND]"
							+ runAppProcessInfo.importance);
					flag = true;
				}
			}
		}

		return flag;

	}

	private boolean CheckFileIsExistInDevice(String FileNamePath) {
		boolean flag = false;
		if (FileNamePath != null && FileNamePath != "") {
			if (new File(FileNamePath).exists()) {
				flag = true;
			}
		} else {
			AlertDialogExit("CheckFileIsExistInDevice()", "没有找到文件{"
					+ FileNamePath + "},请尝试再次运行游戏");
		}
		return flag;
	}

	private void CleanRecentlyTasks() {
		Log.i(TAG, "模拟器、启动器都已结束,清理最近任务.");
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RecentTaskInfo> recentTaskInfoList = am.getRecentTasks(5, 0);
		for (RecentTaskInfo recentTaskInfo : recentTaskInfoList) {
			Intent intent = recentTaskInfo.baseIntent;
			ComponentName componentName = intent.getComponent();
			if (componentName != null) {
				String PackageName = componentName.getPackageName();
				if (PackageName == "com.fastemulator.gba"
						|| PackageName == comp.packageName_Inject) {
					recentTaskInfoList.remove(recentTaskInfo);
				}
			}
		}
	}

	private void StartIntent(boolean new_one) {
		try {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(comp.GetEmulatorPackageName(), comp
						.GetGameActivity()));
				if (new_one) {
					Log.i(TAG, "开启新的游戏界面");
					intent.setAction("android.intent.action.View");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
					intent.setData(Uri.fromFile(new File(Environment
							.getExternalStorageDirectory()
							+ "/GameStorageDir/"
							+ comp.romFilePath)));
				} else {
					Log.i(TAG, "恢复现有的游戏界面");
					intent.setAction("android.intent.action.View");
					intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
				}
				startActivity(intent);

		} catch (Exception ex) {
			Log.i(TAG, ex.getMessage());
			AlertDialogExit("StartIntent()", ex);
		}
	}

	private boolean RegisterBroadcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		myIntentFilter.addDataScheme("package");
		// 注册广播
		mInstalledBroadcastReceiver = new InstalledBroadcastReceiver();
		return registerReceiver(mInstalledBroadcastReceiver, myIntentFilter) == null ? false
				: true;
	}

	private boolean UnRegisterBroadcastReceiver() {
		boolean flag = false;
		try {
			if (mInstalledBroadcastReceiver != null) {
				unregisterReceiver(mInstalledBroadcastReceiver);
			}
			flag = true;
		} catch (Exception e) {
		}
		return flag;
	}

	private class InstalledBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
					&& intent.getData().getSchemeSpecificPart().equals(comp.GetEmulatorPackageName())) {
				Toast.makeText(context, "恭喜,模拟器安装成功", Toast.LENGTH_SHORT).show();
				Log.i(TAG, "6、安装完成, action=" + intent.getAction().toString());
				GotoGameActivity();
			}
		}

	}

	@SuppressWarnings("deprecation")
	private void GotoGameActivity() {
		Log.i(TAG, "[?]是否已经开启了一个Emulator Game  ResumeCount=" + ResumeCount);
		if (!CheckProcess_IsExists("com.fastemulator.gba:emulator")) {

			Log.i(TAG, "NO.跳转到游戏界面");

			StartIntent(CreateGame);

		} else {
			Log.i(TAG, "Y.需要清理");
			final int RuningPid = pid_Emulator;
			final AlertDialog alert = new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage(
							"请关闭已经打开的模拟器游戏后再次打开！"
									+ "\"退出:\"取消该游戏的运行."
									+ "\"清理：\"关闭已经运行的游戏,并再次运行本游戏.请提前保存好已经运行的游戏的进度")
					.setNeutralButton("退出",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setNegativeButton("清理",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Log.i(TAG, RuningPid + " has been killed.");
									((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(comp.GetEmulatorPackageName());
									StartIntent(CreateGame);
									Log.i(TAG, "7-2、清理完毕,跳转到游戏界面");
								}
							}).create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();

		}
	}

	private Thread GetCopyThread(final String srcFileName,
			final String dstFileName) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				CopyFile2SDcard(srcFileName, dstFileName);
			}
		});
		return t;
	}

	private void UIView() {
		WebView webView = new WebView(context);
		String htmlFilePath = "show.htm";
		try {
			InputStream in = getResources().getAssets().open(htmlFilePath);
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			in.close();
			String body = EncodingUtils.getString(buffer, "UTF-8");
			webView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
			setContentView(webView);
		} catch (Exception ex) {
			AlertDialogExit("onCreate()", ex);
			ex.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		UIView();

		try {

			Log.i(TAG, "1、a初始化组件类 ");
			comp = new Component("component_rom.xml");

			Log.i(TAG, "2、执行拷贝操作");
			Thread rom_thread = GetCopyThread(comp.romFilePath,
					comp.romFilePath_device);
			Thread emulator_thread = GetCopyThread(comp.emulator,
					comp.emulator_device);

			// run() copies synchronously on the current thread
			rom_thread.run();
			emulator_thread.run();

			rom_thread.join();
			emulator_thread.join();

			Log.i(TAG, "3、检查所需要的文件是否都拷贝成功");
			boolean flag_emulatorIsExist = CheckFileIsExistInDevice(comp.emulator_device);
			boolean flag_romIsExist = CheckFileIsExistInDevice(comp.romFilePath_device);
			if (flag_emulatorIsExist && flag_romIsExist) {
				Log.i(TAG, "3-1、拷贝成功!");

				Log.i(TAG, "4、判断是否安装过此款模拟器");
				IsEmulatorInstalled = CheckIsInstall(comp.GetEmulatorPackageName());
				if (!IsEmulatorInstalled) {
					Log.i(TAG, "4-1、此款模拟器未安装!");

					Log.i(TAG, "5-1、动态注册安装完成后的广播");
					boolean IsReceiverRegistered = RegisterBroadcastReceiver();
					if (IsReceiverRegistered == false) {
						Log.i(TAG, "5-2、注册Installed Broadcast Receiver失败!");
					} else {
						Log.i(TAG, "5-2、注册Installed Broadcast Receiver成功!");
					}

					AlertDialogInstall(comp.emulator_device);

				} else {
					Log.i(TAG, "4-1、此款模拟器已安装!");

					GotoGameActivity();

				}
			} else {
				Log.i(TAG, "3-1、拷贝失败!");
				AlertDialogExit("文件准备出错", "SD卡上未发现数据文件,拷贝出错!");
			}
		} catch (Exception ex) {
			AlertDialogExit("onCreate()", ex);
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		ResumeCount++;

		boolean IsEmulatorExist = CheckProcess_IsExists("com.fastemulator.gba:emulator");
		boolean IsInjectExist = CheckProcess_IsExists(comp.packageName_Inject);
		Log.i(TAG, "CheckProcess_IsExists -> " + "com.fastemulator.gba:emulator");
		Log.i(TAG, "CheckProcess_IsExists -> " + comp.packageName_Inject);
		Log.i(TAG, "ResumeCount=" + ResumeCount + ",IsInjectExist="
				+ IsInjectExist + ",IsEmulatorExist=" + IsEmulatorExist);
		if ((ResumeCount > 1) && (IsInjectExist) && (IsEmulatorExist)) {
			StartIntent(ResumeGame);
		}
		if ((ResumeCount > 1) && (IsInjectExist) && (!IsEmulatorExist)) {
			StartIntent(CreateGame);
		}
		if ((ResumeCount > 1) && (!IsInjectExist) && (!IsEmulatorExist)) {
			CleanRecentlyTasks();
			finish();
		}

	}

	protected void onPause() {
		super.onPause();
		Log.i(TAG, "------------------启动器已退至后台------------------");
	}

	protected void onDestroy() {
		super.onDestroy();
		UnRegisterBroadcastReceiver();
	}
}
