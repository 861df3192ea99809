/*
 * Registers data sources (files, content Uris and assets) under a SHA-1 key of their path string,
 * so models keep only keys and ask here for a fresh InputStream generator per key. Each key maps
 * to a descriptor holding the original path, the current path and a source type; cacheCopy copies
 * a source into the cache folder and repoints its descriptor at that local file. The key map is
 * saved to and restored from shared preferences as JSON. Video frames are read per key through a
 * MediaMetadataRetriever with a small bitmap cache, and release frees the retrievers.
 */
package com.bravotec.paplib.engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravotec.paplib.filter.Value;
import com.bravotec.paplib.ui.PapActivity;
import com.bravotec.util.Files;
import com.bravotec.util.Log;
import com.bravotec.util.TypedFunction0;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
    Before you can generate a model you need data (typically from a movie or image or image movie sequence)
    and you probably access this from a Uri.

    When you open a model from disk or post, you also need to open the data sources, so we use the dataProvider
    to manage these sources so that the model doesn't actually know which Uris/Files/Assets are used to generate it.

    Using the dataset hashcode/sha1 you can ask for generators of InputStreams to fetch the data associated with a dataset

    You can also request a local cached copy of a dataset (this then purely uses filenames instead of Uris/content providers)
 */
public class DataProvider {
	public static final String TAG = DataProvider.class.toString();

	public static final String SHAREDPREF_KEY = "dataProvider";
	protected PapActivity activity;
	protected File cacheDir;
	/**
	 * The key-to-descriptor map used by every lookup; loadFromSharedPreferences replaces it
	 * wholesale.
	 */
	protected HashMap<String, DataDescriptor> dataByKey = new HashMap<>();
	public enum Type {FILE, URI, ASSET};

	public static class Asset {
		public Asset(String path) {
			this.path = path;
		}

		public String path;

		public String toString() {
			return path;
		}
	}

	protected static class VideoResources {

		public MediaMetadataRetriever mmr;
		public HashMap<Integer, Bitmap> frames = new HashMap<>();
	}

	/**
	 * One retriever and frame cache per data key, created lazily by loadFrame.
	 */
	protected HashMap<String, VideoResources> videoResources = new HashMap<>();

	public DataProvider(PapActivity activity, File cacheDir) {
		this.activity = activity;
		this.cacheDir = cacheDir;		// use getExternalCacheDir when storage external for media files
		if (!cacheDir.exists())
		{
			cacheDir.mkdirs();
		}
	}

	/**
	 * Files hash their canonical path, so two File objects naming the same file give one key; Uris
	 * and Assets hash their toString. Any other type, or an exception while hashing, yields null.
	 */
	public static String getKey(Object object) {
		String sha1string = null;

		String originalPath;
		try {
			if (object instanceof File) {
				originalPath = ((File) object).getCanonicalPath();
				sha1string = Value.getSHA1(originalPath);
			} else if (object instanceof Uri) {
				originalPath = object.toString();
				sha1string = Value.getSHA1(originalPath);
			} else if (object instanceof Asset) {
				originalPath = object.toString();
				sha1string = Value.getSHA1(originalPath);
			}
		} catch( Exception e) {
		}

		return sha1string;
	}

	/**
	 * The first registration of a key wins: registering the same source again keeps the existing
	 * descriptor, including any cached path. Unsupported objects store nothing and return null.
	 * File descriptors keep the absolute path, while the key comes from the canonical path.
	 */
	synchronized public String putData(Object object) {
		String key = getKey(object);

		if (!dataByKey.containsKey(key)) {
			DataDescriptor descriptor;
			if (object instanceof File) {
				descriptor = new DataDescriptor(((File) object).getAbsolutePath(), Type.FILE, ((File) object).getAbsolutePath());
				dataByKey.put(key, descriptor);
			} else if (object instanceof Uri) {
				descriptor = new DataDescriptor(object.toString(), Type.URI, object.toString());
				dataByKey.put(key, descriptor);
			} else if (object instanceof Asset) {
				descriptor = new DataDescriptor(object.toString(), Type.ASSET, object.toString());
				dataByKey.put(key, descriptor);
			}
		}

		return key;
	}

	/**
	 * Returns null both for an unknown key and when the generator fails to open the source.
	 */
	synchronized public InputStream getInputStream(String key) {
		TypedFunction0<InputStream> eval = getInputStreamGenerator(key);
		if (eval == null)
			return null;
		return eval.eval();
	}

	/**
	 * The key must already have been registered. Assets count as cached and are never copied. The
	 * copy is named by the key inside cacheDir; afterwards path points at it and type becomes
	 * FILE, while originalPath is kept, so isCached turns true.
	 */
	synchronized public void cacheCopy(String key) throws Exception {
		DataDescriptor descriptor = dataByKey.get(key);
		if (descriptor.isCached())
			return;

		File cacheFile = new File(cacheDir, key);
		InputStream is = getInputStream(key);
		if (is == null)
			throw new Exception("Can't access inputstream for "+key);
		FileOutputStream os = new FileOutputStream(cacheFile);
		Files.copyStream(is, os);
		os.close();
		descriptor.path = cacheFile.getAbsolutePath();
		descriptor.type = Type.FILE;
		Log.d(TAG, "Made cached copy of "+key+" to "+cacheFile);
	}

	public TypedFunction0<InputStream> getInputStreamGenerator(String key) {

        // The returned generator opens a new stream on each eval and reads descriptor.path at that
        // time; open failures are printed and give null instead of throwing.
        final DataDescriptor descriptor = dataByKey.get(key);
		if (descriptor == null)
			return null;
		switch (descriptor.type) {
			case FILE:
				// TODO also need to load relative to a local work folder (fewer content prividers?), or need to copy all data to a work folder
				return new TypedFunction0<InputStream>() {
					@Override
					public InputStream eval() {
						try {
							Log.d(TAG, ">>>>>>>>>>>>>>>>>>> generated inputstream: File " + descriptor.path);
							return new FileInputStream(new File(descriptor.path));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						return null;
					}
				};
			case URI:
				return new TypedFunction0<InputStream>() {
					@Override
					public InputStream eval() {
						try {
							Log.d(TAG, ">>>>>>>>>>>>>>>>>>> generated inputstream: Uri " + descriptor.path);
							return activity.getApplicationContext().getContentResolver().openInputStream(Uri.parse(descriptor.path));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						}
						return null;
					}
				};
			case ASSET:
				return new TypedFunction0<InputStream>() {
					@Override
					public InputStream eval() {
						try {
							Log.d(TAG, ">>>>>>>>>>>>>>>>>>> generated inputstream: Asset " + descriptor.path);
							return activity.getAssets().open(descriptor.path);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						return null;
					}
				};
		}
		return null;
	}

	public String getOriginalPath(String key) {
		DataDescriptor descriptor = dataByKey.get(key);
		if (descriptor == null)
			return null;
		return descriptor.originalPath;
	}

	public String getPath(String key) {
		DataDescriptor descriptor = dataByKey.get(key);
		if (descriptor == null)
			return null;
		return descriptor.path;
	}

	public Type getType(String key) {
		DataDescriptor descriptor = dataByKey.get(key);
		if (descriptor == null)
			return null;
		return descriptor.type;
	}

	synchronized public void loadFromSharedPreferences(Activity activity) {
		// restore dataProvider
		SharedPreferences sharedPreferences = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
		// A missing entry defaults to "{}", which parses to an empty map.
		String string = sharedPreferences.getString(DataProvider.SHAREDPREF_KEY, "{}");

		try {
			Gson gson = new Gson();
			java.lang.reflect.Type type = new TypeToken<HashMap<String, DataDescriptor>>() {
			}.getType();
			Object object = gson.fromJson(string, type);
			// If parsing fails or yields something other than a map, the current map stays as it
			// was.
			if (object instanceof HashMap) {
				dataByKey = (HashMap) object;
			}
			Log.d(TAG, "Loaded " + dataByKey.size() + " keys to dataProvider");
		} catch (Exception e) {
			// ignore corrupt data
		}
	}

	synchronized public void saveToSharedPreferences(Activity activity) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
		String string = "{}";
		try {
			Gson gson = new Gson();
			// If serialization throws, the empty JSON object is stored instead.
			string = gson.toJson(dataByKey);
		} catch (Exception e) {
			// fall back to an empty map
		}
		Log.d(TAG, "DataProvider saved : " + string);
		sharedPreferences.edit().putString(DataProvider.SHAREDPREF_KEY, string).apply();
	}

	synchronized public void clearFromSharedPreferences(Activity activity) {
		// Every file in the cache folder is deleted, not only those made by cacheCopy.
		final File[] files = cacheDir.listFiles();
		int count = 0;
		for (File file : files) {
			if (file.delete()) count++;
		}
		Log.d(TAG, "cleared " + count + " files from cache dir");
		// Entries pointing at a cache copy are dropped because their files were just deleted; Uri
		// and asset entries, and files never copied, remain registered.
		for (Iterator<DataDescriptor> it = dataByKey.values().iterator(); it.hasNext(); ) {
			DataDescriptor descriptor = it.next();
			if (descriptor.type == Type.FILE && descriptor.isCached()) it.remove();
		}
		SharedPreferences sharedPreferences = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
		// commit writes synchronously, unlike the asynchronous apply used by
		// saveToSharedPreferences.
		sharedPreferences.edit().remove(DataProvider.SHAREDPREF_KEY).commit();
	}

	// Load a frame from a video
	// TODO introduce WorkingDataLiveData (with Live Data)
	public Bitmap loadFrame(String key, float where01) {
		// At most five decoded frames are kept per key; where01 is a position from 0 to 1 through
		// the video.
		int framesWantedCacheLimit = 5;

		Bitmap bitmap;

		// Frame extraction by index needs API 28; older devices get a blank 100x100 bitmap.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			VideoResources videoResources = this.videoResources.get(key);
			if (videoResources == null) {
				videoResources = new VideoResources();
				this.videoResources.put(key, videoResources);
			}
			if (videoResources.mmr == null) {
				videoResources.mmr = new MediaMetadataRetriever();
			}

			Type videoType = getType(key);
			String path = getPath(key);
			// The data source is set again on every call. FILE entries use the path directly;
			// every other type is parsed as a Uri.
			if (videoType == Type.FILE) {
				videoResources.mmr.setDataSource(path);
			} else {
				Uri uri = Uri.parse(path);
				videoResources.mmr.setDataSource(activity, uri);
			}
			long duration;  // duration of the video in milliseconds
			duration = Long.parseLong(videoResources.mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			Log.d(TAG, "$$$$$$$$$$$ duration: " + duration);
			long frames;    // frame count
			frames = Long.parseLong(videoResources.mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
			Log.d(TAG, "$$$$$$$$$$$ frames: " + frames);
			// The position maps onto frame indices 0 to frames-1; with 101 frames and where01 =
			// 0.5 the index is round(100 * 0.5) = 50.
			int index = Math.round((float) (frames - 1) * where01);
			if (videoResources.frames.containsKey(index))
				bitmap = videoResources.frames.get(index);
			else {
				bitmap = videoResources.mmr.getFrameAtIndex(index);
				// The count is min(1, frames - index), so at most one frame is fetched; a fetched
				// frame at index replaces the bitmap read just above.
				List<Bitmap> many = videoResources.mmr.getFramesAtIndex(index, (int) Math.min(1, frames - index));
				// put them in cache
				int frameIndex = index;
				for (Bitmap b : many) {
					if (frameIndex == index)
						bitmap = b;
					videoResources.frames.put(frameIndex, b);
					frameIndex++;
				}
				// Lowest indices go first until five remain; with cached keys {0, 10, 20, 30, 40,
				// 50} only frame 0 is removed.
				if (videoResources.frames.size() > framesWantedCacheLimit) {
					// start removing from cache, lowest frame indices first
					ArrayList<Integer> list = new ArrayList<>(videoResources.frames.keySet());
					Collections.sort(list);
					int removed_count = 0;
					for (int i = 0; videoResources.frames.size() > framesWantedCacheLimit && i < list.size(); i++) {
						videoResources.frames.remove(list.get(i));
						removed_count++;
					}
					Log.d(TAG, "$$$$$$$$$$$ removed " + removed_count + " frames from cache");
				}
			}
		}
		else {
			bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		}
		return bitmap;
	}

	/**
	 * Each retriever is released and set to null so loadFrame creates a new one on next use;
	 * cached bitmaps stay in the map.
	 */
	public void release() {
		for (Map.Entry<String, VideoResources> entry : videoResources.entrySet()) {
			VideoResources videoResources = entry.getValue();
			if (videoResources.mmr != null) {
				try {
					videoResources.mmr.release();
				} catch (java.io.IOException e) {
					Log.d(TAG, "release failed: " + e);
				}
				videoResources.mmr = null;
			}
		}
	}

	/**
	 * Serialized by Gson through loadFromSharedPreferences and saveToSharedPreferences, so its
	 * field names form the stored JSON layout.
	 */
	protected static class DataDescriptor {
		public DataDescriptor(String originalPath, Type type, String path) {
			this.originalPath = originalPath;
			this.type = type;
			this.path = path;
		}
		String originalPath;
		Type type;
		String path;	// same as originalPath until a local cache copy is made
		/**
		 * Assets always count as cached; any other entry counts as cached only once path differs
		 * from originalPath, as after cacheCopy.
		 */
		public boolean isCached() { return type == Type.ASSET || !TextUtils.equals(originalPath, path); }
    }
}
