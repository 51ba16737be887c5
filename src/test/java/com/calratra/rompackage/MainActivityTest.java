package com.calratra.rompackage;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String EMULATOR = "com.fastemulator.gba";
	private static final RunningAppProcessInfo LAUNCHER = process("com.calratra.appchina", 1, IMPORTANCE_FOREGROUND);
	private static final RunningAppProcessInfo EMULATOR_PROCESS = process(EMULATOR + ":emulator", 4242, IMPORTANCE_FOREGROUND);
	private final Application app = RuntimeEnvironment.getApplication();
	private final File dir = new File(Environment.getExternalStorageDirectory(), "GameStorageDir");
	private final Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + EMULATOR));

	/** Starts the app as the launcher does, in a fresh process (ResumeCount is static). */
	private ActivityController<MainActivity> launch() throws Exception {
		Field resumeCount = MainActivity.class.getDeclaredField("ResumeCount");
		resumeCount.setAccessible(true);
		resumeCount.setInt(null, 0);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static RunningAppProcessInfo process(String name, int pid, int importance) {
		RunningAppProcessInfo info = new RunningAppProcessInfo(name, pid, null);
		info.importance = importance;
		return info;
	}

	private void running(RunningAppProcessInfo... processes) {
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(processes));
	}

	private void installEmulator() {
		PackageInfo info = new PackageInfo();
		info.packageName = EMULATOR;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(Dialog dialog) {
		return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
	}

	private void assertNewGame(Intent intent) {
		assertEquals(new ComponentName(EMULATOR, "com.fastemulator.gba.EmulatorActivity"), intent.getComponent());
		assertEquals(Uri.fromFile(new File(dir, "game.gba")), intent.getData());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void launchWithoutEmulatorCopiesFilesAndOffersInstaller() throws Exception {
		MainActivity activity = launch().get();
		for (String name : new String[] { "game.gba", "emulator.apk" }) {
			assertArrayEquals(Files.readAllBytes(new File("src/main/assets", name).toPath()),
					Files.readAllBytes(new File(dir, name).toPath()));
		}
		WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(new String(Files.readAllBytes(new File("src/main/assets/show.htm").toPath()), "UTF-8"),
				shadowOf(page).getLastLoadDataWithBaseURL().data);
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("游戏提示", title(install));
		click(install, DialogInterface.BUTTON_NEGATIVE);
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(new File(dir, "emulator.apk")), installer.getData());
	}

	@Test
	public void emulatorInstalledWhileWaitingStartsGame() throws Exception {
		MainActivity activity = launch().get();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		installEmulator();
		app.sendBroadcast(added);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("恭喜,模拟器安装成功", ShadowToast.getTextOfLatestToast());
		assertNewGame(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void launchWithEmulatorInstalledStartsGame() throws Exception {
		installEmulator();
		assertNewGame(shadowOf(launch().get()).getNextStartedActivity());
	}

	@Test
	public void runningEmulatorIsCleanedOrLeft() throws Exception {
		installEmulator();
		running(LAUNCHER, EMULATOR_PROCESS);
		MainActivity activity = launch().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", title(alert));
		click(alert, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(EMULATOR, shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
		assertNewGame(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		click(alert, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void laterResumeResumesOrRestartsGameOrFinishes() throws Exception {
		installEmulator();
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		shadowOf(activity).getNextStartedActivity();

		running(LAUNCHER, EMULATOR_PROCESS);
		controller.pause().resume();
		Intent resume = shadowOf(activity).getNextStartedActivity();
		assertEquals(EMULATOR, resume.getComponent().getPackageName());
		assertNull(resume.getData());

		running(LAUNCHER);
		controller.pause().resume();
		assertNewGame(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		running(process("com.calratra.appchina", 1, IMPORTANCE_CACHED), process(EMULATOR + ":emulator", 4242, IMPORTANCE_CACHED));
		controller.pause().resume();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(ShadowLog.getLogsForTag("RomLoader").stream().anyMatch(log -> log.msg.endsWith("清理最近任务.")));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyUnregistersInstallReceiver() throws Exception {
		ActivityController<MainActivity> controller = launch();
		assertTrue(shadowOf(app).hasReceiverForIntent(added));
		controller.pause().stop().destroy();
		assertFalse(shadowOf(app).hasReceiverForIntent(added));
	}

	@Test
	public void copyFailureShowsExitDialogWithFeedback() throws Exception {
		assertTrue(new File(dir, "game.gba").mkdirs());
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			MainActivity activity = launch().get();
			AlertDialog error = null;
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (title(dialog).equals("CopyFile2SDcard()")) {
					error = (AlertDialog) dialog;
				}
			}
			click(error, button);
			if (button == DialogInterface.BUTTON_POSITIVE) {
				AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals("谢谢您的反馈,我们会第一时间进行处理.", String.valueOf(shadowOf(thanks).getMessage()));
				assertFalse(activity.isFinishing());
				click(thanks, DialogInterface.BUTTON_POSITIVE);
			}
			assertTrue(activity.isFinishing());
		}
	}
}
