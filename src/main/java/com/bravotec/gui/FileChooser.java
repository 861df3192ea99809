/*
 * Browses folders in a list dialog. The setters fill the fields, and show() builds the list and
 * the dialog. openDir then refills the adapter and entries side by side, so a clicked position
 * maps to its File. Clicking a folder, including "..", reopens the list on it; clicking a file
 * closes the dialog and passes the file to onFileSelected. In folder mode an OK button passes the
 * open folder. setDir must be called before show(), and setFileType too when files are to be
 * listed.
 */
package com.bravotec.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravotec.paplib.R;
import com.bravotec.util.Function1;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Dialog to walk the folders from a start folder and pick a folder (file type "DIR") or a file
 * whose name ends with the file type. The chosen File goes to the onFileSelected function.
 */
public class FileChooser {

	protected Context context;
	protected String title;
	protected String fileType;
	protected File dir;
	protected Function1 onFileSelected;

	protected AlertDialog dialog;
	protected ArrayAdapter<String> adapter;
	/**
	 * entries and the adapter's rows share indices; openDir clears and refills both together.
	 */
	protected ArrayList<File> entries = new ArrayList<File>();

	public FileChooser(Context context) {
		this.context = context;
	}

	public FileChooser setTitle(String title) {
		this.title = title;
		return this;
	}

	public FileChooser setFileType(String fileType) {
		this.fileType = fileType;
		return this;
	}

	public FileChooser setDir(File dir) {
		this.dir = dir;
		return this;
	}

	public FileChooser setOnFileSelected(Function1 onFileSelected) {
		this.onFileSelected = onFileSelected;
		return this;
	}

	protected boolean choosesDir() {
		return "DIR".equals(fileType);
	}

	public void show() {
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = entries.get(position);
				if (file.isDirectory()) {
					openDir(file);
				} else {
					dialog.dismiss();
					onFileSelected.eval(file);
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(dir.getAbsolutePath())
				.setView(list)
				.setNegativeButton(R.string.general_cancel, null);
		if (choosesDir()) {
			builder.setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					// dir changes on every openDir, so OK passes the folder open at the moment of
					// the click, not the start folder.
					onFileSelected.eval(dir);
				}
			});
		}
		dialog = builder.create();
		// openDir must run after create(), because it calls dialog.setMessage, and before show(),
		// so the list is filled when the dialog appears.
		openDir(dir);
		dialog.show();
	}

	/**
	 * Lists the parent folder (as ".."), then the sub-folders, then the files of the type.
	 */
	protected void openDir(File newDir) {
		dir = newDir;
		entries.clear();
		adapter.clear();
		// A root folder has no parent, so it gets no ".." row.
		File parent = dir.getParentFile();
		if (parent != null) {
			entries.add(parent);
			adapter.add("..");
		}
		// listFiles returns null for an unreadable folder; the list then holds at most "..".
		File[] files = dir.listFiles();
		if (files != null) {
			// The sorted array keeps both passes in name order, and the folder pass runs first, so
			// folders list above files.
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory()) {
					entries.add(f);
					adapter.add(f.getName() + "/");
				}
			}
			if (!choosesDir()) {
				for (File f : files) {
					// The type is matched against the end of the name ignoring case, so
					// "photo.JPG" matches the type "jpg".
					if (f.isFile() && f.getName().toLowerCase().endsWith(fileType.toLowerCase())) {
						entries.add(f);
						adapter.add(f.getName());
					}
				}
			}
		}
		dialog.setMessage(dir.getAbsolutePath());
	}
}
