/*
 * Builds the home screen inside a NavbarCtrl and wires its backup, restore, sync, homepage and
 * exit buttons. Backup and restore both get the save directory from Util.saveDir and start
 * LocalTransferService with an isBackup flag and a file path. Each then pushes a ViewProgress
 * whose result on pop decides which message box appears. Backup first pushes ViewInputBackupInfo
 * to get a file name, while restore lists the directory and asks for a file in a single-choice
 * dialog. The lifecycle hooks do nothing.
 */
package com.dalmenix.contactssync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.shcandroid.ui.MessageBox;
import com.shcandroid.ui.NavbarCtrl;
import com.shcandroid.ui.ViewItem;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Comparator;

public class ViewHome extends ViewItem {

    private NavbarCtrl m_nav;

    @Override
    protected void onCreate() {
	// m_parent must be a NavbarCtrl, because the screens that backup and restore push all go
	// through m_nav.
	m_nav = (NavbarCtrl) m_parent;
	setContentView(R.layout.view_home);

	findViewById(R.id.btnBackup).setOnClickListener(
		onBtnBackupClicked);
	findViewById(R.id.btnRestore).setOnClickListener(
		onBtnRestoreClicked);
	findViewById(R.id.btnSync).setOnClickListener(
		new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			// Sync runs in its own activity, started from this screen's context.
			Intent itn = new Intent(m_context, SyncActivity.class);
			m_context.startActivity(itn);
		    }
		});
	findViewById(R.id.btnHomepage).setOnClickListener(
		new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			// ACTION_VIEW on a web address lets the system choose an app to open it.
			m_context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://www.contactstool.example")));
		    }
		});
	findViewById(R.id.btnExit).setOnClickListener(
		new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			// Nothing happens unless the user confirms. Confirming finishes the hosting activity,
			// which requires m_context to be an Activity.
			MessageBox.question(
				m_context, getString(R.string.app_name),
				String.format(getString(R.string.confirm_exit_app), getString(R.string.app_name)),
				new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog,
					    int which) {
					((Activity) m_context).finish();
				    }
				});
		    }
		});
    }

    /**
     * Backup passes true to Util.saveDir, where restore passes false. A FileNotFoundException from
     * it is shown as the no-external-storage tip, and the click stops there.
     */
    private View.OnClickListener onBtnBackupClicked = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    final File appSaveDir;
	    try {
		appSaveDir = Util.saveDir(true);
	    } catch (FileNotFoundException e) {
		MessageBox.exception(m_context, getString(R.string.app_name),
			getString(R.string.tips_no_external_sdcard));
		return;
	    }
	    m_nav.pushItem(new ViewInputBackupInfo(), null,
		    new NavbarCtrl.IOnPop() {
			@Override
			public void onPop(ViewItem item) {
			    ViewInputBackupInfo view = (ViewInputBackupInfo) item;
			    // Any result other than RESULT_OK means the input was not confirmed, and nothing
			    // is started.
			    if (Activity.RESULT_OK == view.getResultCode()) {
				File saveFile = new File(appSaveDir, view
					.fileName());

				// The service receives only the flag and the absolute path; the transfer runs
				// there while ViewProgress is shown.
				Intent itn = new Intent(m_context,
					LocalTransferService.class);
				itn.putExtra("isBackup", true);
				itn.putExtra("path", saveFile
					.getAbsolutePath());
				m_context.startService(itn);

				m_nav.pushItem(new ViewProgress(
					getString(R.string.title_backuping)), null,
					new NavbarCtrl.IOnPop() {
					    @Override
					    public void onPop(ViewItem item) {
						ViewProgress view = (ViewProgress) item;
						// Result code 0 shows nothing. Otherwise a non-empty lastErr is shown as
						// an error, and a null or empty one counts as success and shows
						// succeedTips.
						if (view.getResultCode() != 0) {
						    String err = view
							    .lastErr();
						    if (err != null
							    && !"".equals(err)) {
							MessageBox
								.exception(
									m_context,
									getString(R.string.app_name),
									String
										.format(
											getString(R.string.tips_error_occur_s),
											err));
						    } else {
							MessageBox
								.alert(
									m_context,
									getString(R.string.app_name),
									view
										.succeedTips());
						    }
						}
					    }
					});
			    }
			}
		    });
	}
    };

    private View.OnClickListener onBtnRestoreClicked = new View.OnClickListener() {
	// Holds the index picked in the dialog. Each dialog starts from entry 0, the entry it shows
	// checked.
	private int curSel = 0;

	@Override
	public void onClick(View v) {
	    File dir;
	    try {
		dir = Util.saveDir(false);
	    } catch (FileNotFoundException e) {
		MessageBox.exception(m_context, getString(R.string.app_name),
			getString(R.string.tips_no_external_sdcard));
		return;
	    }
	    // Only regular files are offered; subdirectories are left out.
	    final File[] backupFiles = dir.listFiles(new FileFilter() {
		@Override
		public boolean accept(File pathname) {
		    return pathname.isFile();
		}
	    });
	    // A directory with no files stops here, with a message that names the directory.
	    if (backupFiles.length == 0) {
		MessageBox.exception(
			m_context,
			getString(R.string.app_name),
			String.format(getString(R.string.tips_no_support_file_to_restore_s),
				dir.getAbsolutePath()));
		return;
	    }
	    // Sorted by modification time, oldest first, so the oldest backup is the preselected entry
	    // 0.
	    Arrays.sort(backupFiles, new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
		    long t1 = f1.lastModified();
		    long t2 = f2.lastModified();
		    return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
		}
	    });

	    String[] fileNames = new String[backupFiles.length];
	    int i = 0;
	    for (File f : backupFiles) {
		fileNames[i++] = f.getName();
	    }
	    curSel = 0;
	    AlertDialog.Builder dlg = new AlertDialog.Builder(m_context);
	    dlg.setTitle(getString(R.string.title_select_one_file_to_restore));
	    dlg.setSingleChoiceItems(fileNames, 0,
		    new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    curSel = which;
			}
		    });
	    dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    Intent itn = new Intent(m_context,
			    LocalTransferService.class);
		    // The same service as backup, started with isBackup false and the chosen file's path.
		    itn.putExtra("isBackup", false);
		    // curSel is an index into backupFiles. fileNames was built in the same order, so the
		    // dialog row and the file match.
		    itn.putExtra("path", backupFiles[curSel].getAbsolutePath());
		    m_context.startService(itn);

		    m_nav.pushItem(new ViewProgress(
			    getString(R.string.title_restoring)), null,
			    new NavbarCtrl.IOnPop() {
				@Override
				public void onPop(ViewItem item) {
				    ViewProgress view = (ViewProgress) item;
				    // Same outcome handling as backup: code 0 shows nothing, a non-empty lastErr
				    // shows an error, and anything else shows succeedTips.
				    if (view.getResultCode() != 0) {
					String err = view.lastErr();
					if (err != null
						&& !"".equals(err)) {
					    MessageBox
						    .exception(
							    m_context,
							    getString(R.string.app_name),
							    String
								    .format(
									    getString(R.string.tips_error_occur_s),
									    err));
					} else {
					    MessageBox
						    .alert(
							    m_context,
							    getString(R.string.app_name),
							    view
								    .succeedTips());
					}
				    }
				}
			    });
		}
	    });
	    // Cancel only closes the dialog, and no service is started.
	    dlg.setNegativeButton("Cancel",
		    new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		    });
	    dlg.show();
	}
    };

    @Override
    protected void onDestory() {

    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onStop() {

    }
}
