/*
 * Answers as a content provider from a static list of image rows. query filters them by file path
 * or by the numeric id ending the URI, sorts them newest first by date taken and projects the
 * requested columns by name. openFile opens a row's file by id, and call appends a row for a new
 * file and returns its content URI.
 */
package com.syvitix.android.mediapicker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store for the tests: image rows (id, bucket, path, date taken), answered
 * newest first, with each image's file opened for thumbnails.
 */
public class PickerMediaStore extends ContentProvider{
	/**
	 * Each row holds id, bucket id, bucket name, absolute path, date taken and orientation, in
	 * COLUMNS order; orientation is always 0.
	 */
	static final List<Object[]> rows=new ArrayList<Object[]>();

	static void add(int id, int bucketId, String bucketName, File file, long dateTaken){
		rows.add(new Object[]{id, bucketId, bucketName, file.getAbsolutePath(), dateTaken, 0});
	}

	private static final String[] COLUMNS={"_id", "bucket_id", "bucket_display_name", "_data", "datetaken", "orientation"};

	@Override
	public boolean onCreate(){
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort){
		List<Object[]> found=new ArrayList<Object[]>();
		for(Object[] r:rows){
			// A selection on _data keeps only the row whose path equals args[0].
			if(selection!=null && selection.startsWith("_data") && !r[3].equals(args[0]))
				continue;
			// A URI ending in digits, such as .../media/5, keeps only the row with id 5; other
			// URIs keep every row.
			if(uri.getLastPathSegment().matches("\\d+") && !r[0].toString().equals(uri.getLastPathSegment()))
				continue;
			found.add(r);
		}
		java.util.Collections.sort(found, (x, y) -> Long.compare((Long)y[4], (Long)x[4]));
		MatrixCursor c=new MatrixCursor(projection);
		for(Object[] r:found){
			Object[] out=new Object[projection.length];
			for(int i=0;i<projection.length;i++)
				out[i]=r[java.util.Arrays.asList(COLUMNS).indexOf(projection[i])];
			c.addRow(out);
		}
		return c;
	}

	/** The media scanner: indexes a new file (as the system does for a camera's output) and names its row. */
	@Override
	public android.os.Bundle call(String method, String arg, android.os.Bundle extras){
		// The id follows the row count: with two rows the new one gets 302.
		int id=300+rows.size();
		File f=new File(arg);
		// The bucket id is the hash of the parent path, and the bucket name is the parent folder's
		// name.
		rows.add(new Object[]{id, f.getParent().hashCode(), f.getParentFile().getName(), f.getAbsolutePath(), System.currentTimeMillis(), 0});
		android.os.Bundle out=new android.os.Bundle();
		out.putParcelable(android.content.Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/"+id));
		return out;
	}

	@Override
	public String getType(Uri uri){
		return "image/jpeg";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException{
		for(Object[] r:rows)
			if(r[0].toString().equals(uri.getLastPathSegment()))
				return ParcelFileDescriptor.open(new File((String)r[3]), ParcelFileDescriptor.parseMode(mode));
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public Uri insert(Uri uri, ContentValues values){
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args){
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args){
		return 0;
	}
}
