/*
 * Shows the stored ECG examination files as a list, returns the chosen file's path to the calling
 * activity, and offers search, an unsent-only view, import, delete and e-mail. LoadItemsInListView
 * reads each file's header, pairs it with an Examination row from the DAO (inserting one when none
 * exists) and fills allDescriptors. descriptors is the sorted, filtered list the adapter actually
 * shows, and the two filters replace it. Sending builds PDF and text attachments on a worker
 * thread, then hands the paths to a main-looper Handler that opens e-mail and reloads the list.
 * The menu-item fields are set in onCreateOptionsMenu, and the text listener, long-click and
 * hideElements use them.
 */
package ru.caltano.psmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import ru.caltano.curves.CurveSet;
import ru.caltano.psmobile.examinations.Examination;
import ru.caltano.psmobile.examinations.ExaminationDAO;
import ru.caltano.psmobile.examinations.PS8File;
import ru.caltano.psmobile.examinations.PS8FileHeader;

public class LoadECGActivity extends ListActivity {

	/**
	 * The list on screen; the adapter's getItem and getCount read this field, not the list given
	 * to its constructor, so assigning a new list here and calling notifyDataSetChanged changes
	 * what is shown.
	 */
	private ArrayList<FileDescriptor> descriptors;
	/**
	 * Every loaded file, kept in load order; both filters start from this list.
	 */
	private ArrayList<FileDescriptor> allDescriptors;

	private ListView listView;

	private ExaminationDAO examinationDAO;
	private EditText searchLine;

	/**
	 * True while the multiple-choice layout is shown; short clicks then only update button states
	 * instead of returning a file.
	 */
	private boolean isActionMode = false;

	/**
	 * Null until onCreateOptionsMenu runs.
	 */
	MenuItem showUnsent, showAll, removeSelected, sendSelected;
	/**
	 * Shown by sendSelected and cancelled by the handler when the worker thread's message arrives.
	 */
	ProgressDialog progressDialog;

	public class FileDescriptorAdapter extends ArrayAdapter<FileDescriptor> implements Filterable {

		public FileDescriptorAdapter(Context context, int resource, List<FileDescriptor> objects) {
			super(context, resource, objects);
		}

		@Override
		public FileDescriptor getItem(int position) {
			// Indexes descriptors directly, so positions always refer to the list most recently
			// published by a filter or by LoadItemsInListView.
			return descriptors.get(position);

		}

		@Override
		public int getCount() {
			return descriptors.size();
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected Filter.FilterResults performFiltering(CharSequence searchText) {
					Filter.FilterResults filteredDescriptors = new Filter.FilterResults();

					// Null or empty text publishes a copy of every file, damaged ones included.
					if (searchText != null && searchText.length() != 0) {
						ArrayList<FileDescriptor> filteredArrList = new ArrayList<>();

						for (FileDescriptor file : allDescriptors) {
							// Files without a header cannot be matched by ID or name, so they are
							// left out of search results.
							if (file.header == null) continue;
							// Text matched is the ID, a space, then the lowercased name; for ID 42
							// and name "ABC" it is "42 abc", so both "42" and "2 a" match.
							String IDandFIO = file.header.ID + " " + file.header.FIO.toLowerCase();
							if (IDandFIO.contains(searchText.toString().toLowerCase())) {
								filteredArrList.add(file);
							}
						}

						filteredDescriptors.values = filteredArrList;
						filteredDescriptors.count = filteredArrList.size();
					} else {
						// A clone, so later removals from descriptors in deleteSelected do not
						// also shrink allDescriptors.
						filteredDescriptors.values = allDescriptors.clone();
						filteredDescriptors.count = allDescriptors.size();
					}

					return filteredDescriptors;
				}

				@Override
				protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
					// Runs on the UI thread, so replacing descriptors here does not race with the
					// adapter reading it.
					descriptors = (ArrayList<FileDescriptor>) results.values;
					sortFileDescriptorList(descriptors);
					FileDescriptorAdapter adapter = (FileDescriptorAdapter) listView.getAdapter();

					// Сброс всех выделений
					SparseBooleanArray checked = listView.getCheckedItemPositions();
					// Checked positions index the old list; left set, they would mark different
					// files in the new one.
					for (int i = 0; i < checked.size(); i++) {
						if (checked.valueAt(i))
							listView.setItemChecked(checked.keyAt(i), false);
					}

					adapter.notifyDataSetChanged();
				}
			};
		}

		/**
		 * Filter for the unsent view: keeps files with a header whose examination is not sent and
		 * whose name contains the text; the ID is not searched here. Empty text matches every
		 * unsent file, since contains("") is true.
		 */
		public Filter getUnsent() {
			return new Filter() {
				@Override
				protected Filter.FilterResults performFiltering(CharSequence searchText) {
					Filter.FilterResults filteredDescriptors = new Filter.FilterResults();
					if (searchText == null) {
						filteredDescriptors.values = allDescriptors;
						filteredDescriptors.count = allDescriptors.size();
					} else {
						ArrayList<FileDescriptor> filteredArrList = new ArrayList<>();
						for (FileDescriptor file : allDescriptors) {
							if (file.header != null && !file.examination.sent && file.header.FIO.toLowerCase().contains(searchText.toString().toLowerCase())) {
								filteredArrList.add(file);
							}
						}
						filteredDescriptors.values = filteredArrList;
						filteredDescriptors.count = filteredArrList.size();
					}
					return filteredDescriptors;
				}

				@Override
				protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
					// Unlike getFilter, the result is not sorted, so it keeps the load order of
					// allDescriptors.
					descriptors = (ArrayList<FileDescriptor>) results.values;
					FileDescriptorAdapter adapter = (FileDescriptorAdapter) listView.getAdapter();

					SparseBooleanArray checked = listView.getCheckedItemPositions();
					for (int i = 0; i < checked.size(); i++) {
						if (checked.valueAt(i)) {
							listView.setItemChecked(checked.keyAt(i), false);
						}
					}

					adapter.notifyDataSetChanged();

				}
			};
		}
	}

	/**
	 * Receives the message posted by sendSelected's worker thread; the bundle holds "files" (ECG
	 * paths) and "additionalFiles" (PDF and text paths).
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			Bundle dataBundle = msg.getData();
			String[] filesToSend = dataBundle.getStringArray("files");
			String[] attachmentsToEmail = dataBundle.getStringArray("additionalFiles");
			Context context = LoadECGActivity.this;
			// Отправка e-mail
			if (filesToSend.length > 0 && attachmentsToEmail.length > 0) {
				// The address defaults to an empty string and the body to the email_body resource
				// when the preferences hold no value.
				SharedPreferences sp = context.getSharedPreferences(
					"ru.caltano.psmobile_preferences", Context.MODE_PRIVATE);
				String emailAddress = sp.getString("email_address", "");
				String emailBody = sp.getString("email_text", context.getResources().getText(R.string.email_body).toString());
				BluetoothTestActivity.sendEmail(
					context,
					emailAddress,
					context.getResources().getText(R.string.email_subject).toString(),
					emailBody, filesToSend, attachmentsToEmail);
				// Reloads from disk and leaves action mode, which drops all checks.
				updatePage();
			}
		}
	};

	/**
	 * Sorts the given list in place; both callers pass descriptors, so allDescriptors keeps its
	 * load order.
	 */
	private void sortFileDescriptorList(ArrayList<FileDescriptor> list) {
		// Compares fd2 with fd1, which sorts descending by DateTime, so the newest examination
		// comes first; damaged files, which have no header, come after the others.
		Collections.sort(list, (fd1, fd2) -> fd1.header == null || fd2.header == null
			? Boolean.compare(fd1.header == null, fd2.header == null)
			: fd2.header.DateTime.compareTo(fd1.header.DateTime));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load_ecg);
		listView = findViewById(android.R.id.list);

		examinationDAO = PSApplication.getAppDB().examinationDAO();

		searchLine = findViewById(R.id.searchLine);
		// Each keystroke runs the all-files filter and puts the menu back to offering the unsent
		// view.
		searchLine.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				((FileDescriptorAdapter) getListAdapter()).getFilter().filter(s);
				showUnsent.setVisible(true);
				showAll.setVisible(false);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		findViewById(R.id.addFileBtn).setOnClickListener(v -> {
			hideElements();
			Intent pickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
			pickerIntent.setType("application/*");
			startActivityForResult(pickerIntent, OPEN_FILE_REQUEST_CODE);
		});

		LoadItemsInListView();
	}

	/**
	 * Rebuilds allDescriptors and a new adapter from the ECG directory; it is called on create,
	 * after e-mail is sent and after a file import.
	 */
	protected void LoadItemsInListView() {
		File dataDir = BluetoothTestActivity.getECGFilesDirectory();
		File testFile = new File(getExternalFilesDir(null), getString(R.string.test_file_name));
		// The test file's presence is the marker; if it is missing, every asset is copied again,
		// not only the test file.
		if (!testFile.exists()) copyAssets(); // Скопировать файл в App External Storage только при первом запуске приложения
		ArrayList<File> ecgFiles = new ArrayList<>();
		// listFiles returns null when the directory is missing or cannot be read, and
		// requireNonNull then throws. Any path containing ".ps8" is taken, for example "a.ps8.bak"
		// too.
		for (File file : Objects.requireNonNull(dataDir.listFiles())) {
			if (file.getPath().contains(".ps8")) ecgFiles.add(file);
		}
		// With no ECG files, the bundled test file from the external files directory is listed
		// instead.
		if (ecgFiles.isEmpty()) ecgFiles.add(testFile);

		allDescriptors = new ArrayList<>(ecgFiles.size());
		int numLoaded = 0;
		for (File file : ecgFiles) {

			PS8FileHeader header = null;
			boolean fileIsDamaged = false;
			// EOFException or a RuntimeException while reading the header marks the file damaged
			// but still listed; any other IOException drops the file from the list.
			try {
				header = PS8File.readHeaderOnly(file.getPath());
			} catch (EOFException | RuntimeException exc) {
				fileIsDamaged = true;
			} catch (IOException exc) {
				// unreadable file is skipped
			}

			if (header != null || fileIsDamaged) {
				FileDescriptor fd = new FileDescriptor();
				if (header != null) {
					// Examinations are keyed by file name; a file seen for the first time gets a
					// new row marked unsent.
					if (examinationDAO.getByFilename(file.getName()) == null) {
						Examination e = new Examination();
						e.filename = file.getName();
						e.sent = false;
						examinationDAO.insertAll(e);
						fd.examination = e;
					} else {
						Examination e = examinationDAO.getByFilename(file.getName());
						if (e != null) {
							fd.examination = e;
						}
					}
				}

				fd.file = file;
				fd.header = header;
				allDescriptors.add(fd);
				// Counts damaged entries too, so the "no files" header appears only when nothing
				// at all was listed.
				numLoaded++;

			}


		}

		//Сортировка списка по дате обследования (в порядке убывания)
		descriptors = (ArrayList<FileDescriptor>) allDescriptors.clone();
		// descriptors is a shallow clone, so sorting it leaves allDescriptors in load order while
		// sharing the same FileDescriptor objects.
		sortFileDescriptorList(descriptors);

		if (numLoaded == 0) {
			getListView().addHeaderView(
				getLayoutInflater().inflate(R.layout.no_ecg_files, null));
		}

		// Multiple choice stays on in both modes; only the row layout decides whether check boxes
		// are drawn.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// simple_list_item_1 draws each row from FileDescriptor.toString.
		setListAdapter(new FileDescriptorAdapter(this, android.R.layout.simple_list_item_1, descriptors));
		// events adding
		listView.setOnItemLongClickListener((parent, view, position, id) -> onLongListItemClick(view, position, id));
	}


	/**
	 * Обработчик короткого нажатия на элемент списка
	 *
	 * @param l        ListView
	 * @param v        View
	 * @param position int
	 * @see ListActivity
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// In normal mode, a file with a header is returned through EXTRA_FILENAME with RESULT_OK
		// and the activity finishes; a damaged file only shows a dialog. In action mode, the
		// ListView has already toggled the check, so only the button states follow the checked
		// count.
		if (!isActionMode) {
			FileDescriptor fd = ((FileDescriptorAdapter) l.getAdapter()).getItem(position);
			if (fd.header == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(l.getContext());
				builder.setMessage(R.string.file_damaged).setPositiveButton(R.string.ok, null);
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				Intent returnIntent = new Intent();
				returnIntent.putExtra(EXTRA_FILENAME, fd.file.getPath());
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		} else if (listView.getCheckedItemCount() > 0) {
			removeSelected.setEnabled(true);
			sendSelected.setEnabled(true);
		} else {
			removeSelected.setEnabled(false);
			sendSelected.setEnabled(false);
		}
	}

	/**
	 * Обработчик длительного нажатия на элемент списка
	 *
	 * @param v      View
	 * @param pos    int
	 * @param id     long
	 * @return boolean
	 */
	protected boolean onLongListItemClick(View v, final int pos, long id) {
		 //Сброс адаптера
		ArrayAdapter<FileDescriptor> adapter;
		// Toggles action mode by swapping in an adapter over the same descriptors with the
		// check-box layout, or back to the plain one.
		adapter = isActionMode ?
			new FileDescriptorAdapter(this, android.R.layout.simple_list_item_1, descriptors) :
			new FileDescriptorAdapter(this, android.R.layout.simple_list_item_multiple_choice, descriptors);
		setListAdapter(adapter);

		isActionMode = !isActionMode;
		// The delete and send items are visible only in action mode, and they start enabled
		// because the pressed row is checked just below.
		removeSelected.setVisible(isActionMode).setEnabled(true);
		sendSelected.setVisible(isActionMode).setEnabled(true);

		listView.setItemChecked(pos, true);

		// Returning true consumes the long press, so no short click follows it.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps the menu items in fields so other handlers can toggle them.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.load_ecg_menu, menu);
		showUnsent = menu.findItem(R.id.menu_show_unsent);
		showAll = menu.findItem(R.id.menu_show_all);
		removeSelected = menu.findItem(R.id.delete_selected);
		sendSelected = menu.findItem(R.id.send_selected);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FileDescriptorAdapter adapter = (FileDescriptorAdapter) getListAdapter();
		switch (item.getItemId()) {
			case R.id.menu_remove_all:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dialog_delete_all_ecg_files).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						removeAllFiles();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			case R.id.menu_show_unsent:
				// Filters with the current search text; the menu then offers the all-files view
				// instead.
				adapter.getUnsent().filter(searchLine.getText().toString());
				item.setVisible(false);
				showAll.setVisible(true);
				break;
			case R.id.menu_show_all:
				adapter.getFilter().filter(searchLine.getText().toString());
				item.setVisible(false);
				showUnsent.setVisible(true);
				break;
			case R.id.delete_selected:
				deleteSelected();
				break;
			case R.id.send_selected:
				sendSelected();
				break;
			default:
				// Any other menu id throws.
				throw new IllegalStateException("Unexpected value: " + item.getItemId());
		}
		return true;
	}

	/**
	 * Asks for confirmation, then deletes each checked file from disk and its examination row.
	 * Entries are collected and removed after the loop, because removing them inside it would
	 * shift the positions of later checked keys.
	 */
	private void deleteSelected() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getText(R.string.dialog_delete_all_selected_ecg_files).toString())
			.setCancelable(false)
			.setPositiveButton(R.string.yes, (dialog, id) -> {
				FileDescriptorAdapter adapter = (FileDescriptorAdapter) listView.getAdapter();
				ArrayList<FileDescriptor> toRemove = new ArrayList<>();
				ArrayList<FileDescriptor> toRemoveAll = new ArrayList<>();

				SparseBooleanArray checked = listView.getCheckedItemPositions();
				for (int i = 0; i < checked.size(); i++) {
					if (checked.valueAt(i)) {
						int position = checked.keyAt(i);
						FileDescriptor fd = adapter.getItem(position);
						if (fd != null) {
							fd.file.delete();
							examinationDAO.delete(fd.examination);
							toRemove.add(descriptors.get(position));
							// FileDescriptor does not override equals, so indexOf finds this same
							// object in allDescriptors.
							int positionInAll = allDescriptors.indexOf(fd);
							if (positionInAll >= 0) toRemoveAll.add(allDescriptors.get(positionInAll));
							listView.setItemChecked(position, false);
						}
					}
				}
				descriptors.removeAll(toRemove);
				allDescriptors.removeAll(toRemoveAll);
				adapter.notifyDataSetChanged();

				// Clearing the search text fires the TextWatcher, which re-runs the all-files
				// filter over what remains.
				if (descriptors.size() == 0) searchLine.setText("");
			})
			.setNegativeButton(R.string.no, (dialog, id) -> dialog.cancel());
		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Collects the checked descriptors on the UI thread, then builds the attachments on a new
	 * thread so the progress dialog can stay on screen.
	 */
	private void sendSelected() {
		progressDialog = ProgressDialog.show(this, "", getString(R.string.str_preparing_file));

		FileDescriptorAdapter adapter = (FileDescriptorAdapter) listView.getAdapter();
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		ArrayList<FileDescriptor> selectedECGs = new ArrayList<>();
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				int position = checked.keyAt(i);
				FileDescriptor fd = adapter.getItem(position);
				if (fd != null) selectedECGs.add(fd);
			}
		}
		Runnable r = () -> {
			Message message = handler.obtainMessage();
			String[] filesToSend = new String[selectedECGs.size()];
			// Two attachments per ECG: the PDF at 2*i and the text file at 2*i+1. With three ECGs
			// there are six slots, and the third ECG uses slots 4 and 5.
			String[] attachments = new String[selectedECGs.size() * 2];
			for (int i = 0; i < selectedECGs.size(); i++) {
				FileDescriptor fd = selectedECGs.get(i);
				try {
					CurveSet curves = PS8File.LoadFromFile(fd.file.getPath(), fd.header);
					// The base name drops the extension, so "rec.ps8" gives "rec".
					String filename = fd.file.getName().substring(0, fd.file.getName().lastIndexOf("."));
					attachments[2 * i] = BluetoothTestActivity.CreateResultPdfFile(LoadECGActivity.this, curves, 20f, 100f, fd.header, filename);
					attachments[2 * i + 1] = BluetoothTestActivity.CreateResultTxtFile(LoadECGActivity.this, fd.header, filename);
					filesToSend[i] = fd.file.getPath();
				} catch (IOException e) {
					e.printStackTrace();
					progressDialog.cancel();
				}
			}
			Bundle bundle = new Bundle();
			bundle.putStringArray("files", filesToSend);
			bundle.putStringArray("additionalFiles", attachments);
			message.setData(bundle);
			handler.sendMessage(message);
		};
		new Thread(r).start();
	}

	/**
	 * Resets the search text, menu items and action mode, then reloads the list from disk.
	 */
	private void updatePage() {
		hideElements();
		LoadItemsInListView();
	}


	/**
	 * Deletes every listed file from disk, empties both lists and calls nukeTable on the DAO.
	 */
	private void removeAllFiles() {
		for (FileDescriptor fd : allDescriptors) {
			fd.file.delete();
		}
		allDescriptors.clear();
		descriptors.clear();
		examinationDAO.nukeTable();
		((FileDescriptorAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	/*Копирование тестового файла в App External Storage*/
	private void copyAssets() {
		// Copies every asset at the asset root into the external files directory. If listing
		// fails, nothing is copied, and each file has its own try, so one failure does not stop
		// the rest.
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			files = assetManager.list("");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (files != null) for (String filename : files) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open(filename);
				File outFile = new File(getExternalFilesDir(null), filename);
				out = new FileOutputStream(outFile);
				copyFile(in, out);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// NOOP
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// NOOP
					}
				}
			}
		}
	}

	/*Спрятать все активные элементы (кнопки, поле поиска)*/
	private void hideElements() {
		// Setting empty text fires the TextWatcher, which re-runs the all-files filter; the menu
		// items must already exist.
		searchLine.setText("");
		showUnsent.setVisible(true);
		showAll.setVisible(false);
		isActionMode = false;
		removeSelected.setVisible(false);
		sendSelected.setVisible(false);
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 1024-byte chunks until read returns -1; a 2500-byte asset is written as 1024,
		// 1024 and 452 bytes.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Tags the document-picker request so onActivityResult can recognise its result.
	 */
	public static final int OPEN_FILE_REQUEST_CODE = 1111;
	/**
	 * Extra key under which the chosen file's path is returned to the caller.
	 */
	public static final String EXTRA_FILENAME = "filename";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultdata) {
		// A cancelled picker delivers no intent, so nothing is imported or reloaded.
		if (resultdata == null) return;

		if (requestCode == OPEN_FILE_REQUEST_CODE) {
			Uri uri = resultdata.getData();
			// Perform operations on the document using its URI.
			if (uri != null) {
				try {
					// The list is reloaded even when the copy throws.
					PS8File.CopyFileToPS8Folder(uri, getContentResolver());
				} catch (IOException e) {
					e.printStackTrace();
				}
				LoadItemsInListView();
			}
		}
	}
	/**
	 * One list row: the file, its header (null when damaged) and its examination row, which is
	 * null for damaged files because it is only looked up when a header was read.
	 */
	public class FileDescriptor {

		public File file;
		public PS8FileHeader header;
		public Examination examination;

		@Override
		public String toString() {
			// Damaged files show only their file name.
			if (header == null) return this.file.getName();

			DateFormat dateFormat = DateFormat.getDateTimeInstance();
			// The date is formatted in GMT+0 using the device locale's default style, whatever the
			// device's time zone.
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			Date date = new Date(header.DateTime.getTime());
			// Builds the row as an optional "ID " prefix (only when the ID is above 0), the name
			// or "-" when it is empty, a line break, then the date, a tab and a lowercased "not
			// sent" note for unsent examinations.
			return String.format("%s%s\r\n%s\t %s",
				(header.ID > 0) ? (header.ID + " ") : "",
				header.FIO.isEmpty() ? "-" : header.FIO,
				dateFormat.format(date),
				(!examination.sent) ? ("(" + getString(R.string.not_sent_text).toLowerCase(Locale.ROOT) + ")") : "");
		}
	}
}
