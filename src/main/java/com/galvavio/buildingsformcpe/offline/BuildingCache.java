/*
 * Singleton that keeps the building catalogue from the app assets and two on-disk lists, the
 * user's own buildings and the downloaded ones. Each list is a JSON object holding its array under
 * a list key. init must run first: it parses the catalogue, sets up the image and array folders
 * under the given parent path, and loads or creates mybuildings.json and downloadedBuildings.json.
 * Adding a building stores <fileName>.zip in the array folder and <fileName>.jpeg in the image
 * folder, appends an entry to the in-memory JSON and rewrites the whole file. Removing deletes
 * both files and rewrites the list without the entry; the file name serves as the entry's id.
 */
package com.galvavio.buildingsformcpe.offline;

import android.content.res.AssetManager;
import android.util.Log;

import com.badlogic.gdx.Gdx;
import com.talderex.isometricviewer.util.FileUtils;
import com.galvavio.buildingsformcpe.AppSingleton;
import com.galvavio.buildingsformcpe.online.BuildingOnline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingCache {

	private static final String MY_BUILDINGS_FILE = "mybuildings.json";
	private static final String DOWNLOADED_FILE = "downloadedBuildings.json";
	/**
	 * Returned by indexOfBuilding when the id is not found.
	 */
	private static final int NO_INDEX = -1;

	private JSONObject myBuildingsJson,downloadedJson, assetBuildingsJson;
	private File myBuildingsFile,downloadedFile, imageDir, arrayDir;

	public static final String IMAGE_DIR = "image", ARRAY_DIR = "array";

	private String imageDirPath, arrayDirPath;

	/**
	 * The holder class is initialized on the first getInstance call, and class initialization runs
	 * only once, so exactly one instance is created.
	 */
	private static class SingletonHolder {
		private static final BuildingCache INSTANCE = new BuildingCache();
	}

	private BuildingCache() {

	}

	/**
	 * Linear search for the first entry whose id equals the given id. A null array gives NO_INDEX,
	 * and so does an entry without an id, which ends the search early.
	 */
	private int indexOfBuilding(String id, JSONArray arr) {

		if (arr != null) {
			try {
				for (int i = 0; i < arr.length();i++) {
					if (id.equals(arr.getJSONObject(i).getString("id"))) {
						return i;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return NO_INDEX;
	}

	/**
	 * Reads the whole asset as UTF-8 text with one read into a buffer sized by available();
	 * returns null if opening or reading fails.
	 */
	private String readAssetText(AssetManager am,String fileName) {
		InputStream is;
		try {
			is = am.open(fileName);

			int size = is.available();

			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			// Convert the buffer into a string.
			return new String(buffer, "UTF-8");

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Keeps only the elements that are JSON objects, so indexes shift if the array holds anything
	 * else.
	 */
	private static List<JSONObject> toJsonObjectList(JSONArray jsonArray) {
		int len = jsonArray.length();
		List<JSONObject> list = new ArrayList<>(len);
		for (int i = 0; i < len; i++) {
			JSONObject item = jsonArray.optJSONObject(i);
			if (item != null) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * Returns a new array without the element at index and leaves arr untouched. The index counts
	 * only object elements, as in toJsonObjectList, and an out-of-range index throws
	 * IndexOutOfBoundsException.
	 */
	public static JSONArray removeBuildingAt(int index, JSONArray arr) {
		List<JSONObject> items = toJsonObjectList(arr);
		items.remove(index);



		JSONArray shrunkArray = new JSONArray();

		for (JSONObject item :
				items) {
			shrunkArray.put(item);
		}
		return shrunkArray;
	}

	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	private JSONObject loadOrCreateJson(File file) {

		if (!file.exists()) {
			try {
				file.createNewFile();
				if (file.exists()) {
					FileOutputStream fileOutput = new FileOutputStream(file);
					fileOutput.write("{}".getBytes());
					fileOutput.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		JSONObject destJSON;

		FileInputStream stream = null;

		try {
			stream = new FileInputStream(file);

			FileChannel fc = stream.getChannel();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

			String jsonText = Charset.defaultCharset().decode(bb).toString();

			destJSON = new JSONObject(jsonText);


		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (stream != null) {

					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return destJSON;
	}


	/**
	 * Deletes the entry's zip and jpeg. Then, if its file name is found as an id in arr, it stores
	 * the shortened array under the entry's list key and rewrites buildingFile. The list key must
	 * name the list arr came from, because the new array replaces whatever that key held. An id
	 * not found in arr leaves the JSON and the file unchanged.
	 */
	private void removeBuilding(BuildingEntry buildingEntry,  File buildingFile, JSONObject buildingJson, JSONArray arr) {
		File array = new File(arrayDir,buildingEntry.getFileName()+".zip");

		if (array.exists()) {
			array.delete();
		}

		File image = new File(imageDir,buildingEntry.getFileName()+".jpeg");

		if (image.exists()) {
			image.delete();
		}

		int index;
		try {
			if ((index = indexOfBuilding(buildingEntry.getFileName(),arr)) != NO_INDEX) {
				buildingJson.put(buildingEntry.getListKey(),removeBuildingAt(index,arr));
				writeJson(buildingFile, buildingJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A folder is zipped into <fileName>.zip, and any other source is copied under that name; the
	 * image is copied only when a path is given. A copy failure is logged and the entry is still
	 * recorded; the file is rewritten only when addBuildingEntry succeeds.
	 */
	private void addBuilding(BuildingEntry buildingEntry,String listKey, File buildingFile, JSONObject buildingJson, String arrayPath, boolean isFolder, String imagePath) {
		try {
			if (isFolder) {
				zipFolder(arrayPath, arrayDir.getAbsolutePath(),buildingEntry.getFileName());
			} else {
				copyFile(arrayPath,arrayDir.getAbsolutePath(),buildingEntry.getFileName()+".zip");
			}
			if (imagePath != null) {
				copyFile(imagePath,imageDir.getAbsolutePath(),buildingEntry.getFileName()+".jpeg");
			}
		} catch (IOException e) {
			Log.e("tester","can't add to offline building, " + e.getMessage());
		}
		if (addBuildingEntry(buildingEntry, buildingEntry.getFileName(),buildingJson, listKey)) {
			writeJson(buildingFile, buildingJson);
		}
	}

	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	private void writeJson(File file, JSONObject json) {
		FileWriter  writer;
		try {
			writer = new FileWriter(file);

            try {
                writer.write(json.toString());
                writer.flush();
            } finally {
                writer.close();
            }

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies filePath to newPath/fileName and replaces any existing file; a missing source returns
	 * without creating anything.
	 */
	private void copyFile(String filePath,String newPath,String fileName) throws IOException {

		File sourceFile = new File(filePath);
		File destFile  = new File(newPath, fileName);

		if (!sourceFile.exists()) {
			return;
		}

		FileChannel source = new FileInputStream(sourceFile).getChannel();
		FileChannel destination = new FileOutputStream(destFile).getChannel();
		if (destination != null && source != null) {
			destination.transferFrom(source, 0, source.size());
		}
		if(source != null) {
			source.close();
		}
		if(destination != null) {
			destination.close();
		}
	}

	/**
	 * Sets the list key, then appends a seven-field entry to the array under that key, creating
	 * the array when it is absent. Nothing checks for an existing id, so adding the same building
	 * twice gives two entries. Returns false on any JSON error, which tells addBuilding not to
	 * write the file.
	 */
	private boolean addBuildingEntry(BuildingEntry buildingEntry, String id, JSONObject buildingJson, String listKey) {

		buildingEntry.setListKey(listKey);

		JSONArray array;

		if (buildingJson.has(buildingEntry.getListKey()))
			try {
				array = buildingJson.getJSONArray(buildingEntry.getListKey());
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		else {
			array = new JSONArray();
		}

		JSONObject  jsonEntry = new JSONObject();

		try {
			jsonEntry.put("name", buildingEntry.getName());
			jsonEntry.put("id",id);
			jsonEntry.put("bottomY", buildingEntry.getBottomY());
			jsonEntry.put("topY", buildingEntry.getTopY());
			jsonEntry.put("chunksOnX", buildingEntry.getChunksOnX());
			jsonEntry.put("chunksOnY", buildingEntry.getChunksOnY());
			jsonEntry.put("worldTop", buildingEntry.getWorldTop());
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		try {
			array.put(jsonEntry);
			buildingJson.put(buildingEntry.getListKey(),array);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Zips srcFolder into <destZipFile>/<fileName>.zip. Failures are logged and not thrown, so the
	 * caller goes on as if the zip exists.
	 */
	private void zipFolder(String srcFolder, String destZipFile, String fileName) throws IOException {

		destZipFile = new File(destZipFile,fileName+".zip").getAbsolutePath();

		try {
			FileUtils.zip(srcFolder,destZipFile,true);
		} catch (Exception e) {
			Gdx.app.error("tester","error zipping " + e.getMessage());
		}
	}

	public static BuildingCache getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * optJSONArray gives null when the key is missing; a null downloadedJson, as before init or
	 * after a failed load, gives an empty array instead.
	 */
	public JSONArray getDownloadedBuildings() {
		try {
			return  downloadedJson.optJSONArray("downloadedBuildings");
		} catch (NullPointerException e) {
			return new JSONArray();
		}
	}

	/**
	 * Null when listKey has no array in the catalogue.
	 */
	public JSONArray getAssetBuildings(String listKey) {
		return assetBuildingsJson.optJSONArray(listKey);
	}

	/**
	 * The entry gets an empty name and the source folder's last path segment as its file name and
	 * id, and the folder is zipped. A NullPointerException, as when init has not run, ends the
	 * call silently.
	 */
	public void addMyBuilding(int topY, int bottomY, int chunksOnX, int chunksOnY, int worldTop, String srcFolder, String imagePath) {

		String fileName = new File(srcFolder).getName();
		BuildingEntry buildingEntry = new BuildingEntry("",topY,bottomY,chunksOnX,chunksOnY,worldTop,fileName);
		try {
			addBuilding(buildingEntry, "mybuildings",myBuildingsFile,myBuildingsJson,srcFolder,true, imagePath);
		} catch (NullPointerException e) {
			return;
		}
	}

	/**
	 * If the catalogue does not parse, an event is logged and assetBuildingsJson keeps its
	 * previous value. mkdir creates only the last folder level, so parentFilePath must already
	 * exist for the folders to be made.
	 */
	public void init(AssetManager am,String assetsFileName,String parentFilePath) {
		try {
			assetBuildingsJson = new JSONObject(readAssetText(am,assetsFileName));
		} catch (JSONException e) {
			AppSingleton.logEvent("errorLoadingJsonBuildingsList");
		}

		imageDir = new File(parentFilePath,IMAGE_DIR);

		arrayDir = new File(parentFilePath,ARRAY_DIR);

		imageDirPath = imageDir.getAbsolutePath();
		arrayDirPath = arrayDir.getAbsolutePath();

		myBuildingsFile = new File(parentFilePath, MY_BUILDINGS_FILE);
		downloadedFile = new File(parentFilePath,DOWNLOADED_FILE);

		if (!imageDir.exists()) {
			imageDir.mkdir();
		}

		if (!arrayDir.exists()) {
			arrayDir.mkdir();
		}

		myBuildingsJson = loadOrCreateJson(myBuildingsFile);
		downloadedJson = loadOrCreateJson(downloadedFile);

	}

	/**
	 * Uses the building's blocks URL as file name and id, and copies srcFolder as a single file
	 * instead of zipping it.
	 */
	public void addDownloadedBuilding(BuildingOnline online,String srcFolder,String imagePath) {
		BuildingEntry buildingEntry = new BuildingEntry(online.getName(),online.getTopY(),
				online.getBottomY(),online.getChunksOnX(),online.getChunksOnY(),
				online.getWorldTop(),online.getFileBlocksUrl());
		try {
			addBuilding(buildingEntry, "downloadedBuildings",downloadedFile,downloadedJson,srcFolder,false,imagePath);
		} catch (NullPointerException e) {
			return;
		}
	}


	public void removeDownloadedBuilding(BuildingEntry entry) {
		removeBuilding(entry,downloadedFile,downloadedJson,getDownloadedBuildings());
	}

	/**
	 * Matches on the blocks URL, which is the id that addDownloadedBuilding stored.
	 */
	public boolean isNotDownloaded(BuildingOnline online) {
		return indexOfBuilding(online.getFileBlocksUrl(),getDownloadedBuildings()) == NO_INDEX;
	}

	public JSONArray getMyBuildings() {
		return myBuildingsJson.optJSONArray("mybuildings");
	}

	public void removeMyBuilding(BuildingEntry entry) {
		removeBuilding(entry,myBuildingsFile,myBuildingsJson,getMyBuildings());
	}

	public String getArrayDirPath() {
		return arrayDirPath;
	}

	public String getImageDirPath() {
		return imageDirPath;
	}
}
