/*
 * Looks up the views of one building card once, in the constructor, and keeps them in final
 * fields. An adapter binding a recycled item then reads them through the getters without another
 * findViewById. An id missing from the inflated layout leaves its field, and that getter's result,
 * null.
 */
package com.galvavio.buildingsformcpe;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The views of one building_card.
 */
public class BuildingViewHolder extends RecyclerView.ViewHolder {

	private final TextView buildingName, postingDate, buildingAuthor, downloadsAmount;
	private final SimpleDraweeView buildingImage;
	private final View saveButton, deleteButton, eyeButton, downloadContainer;

	/**
	 * itemView must come from the building card layout that defines these ids.
	 */
	public BuildingViewHolder(View itemView) {
		super(itemView);
		buildingName = itemView.findViewById(R.id.building_name);
		buildingImage = itemView.findViewById(R.id.building_image);
		saveButton = itemView.findViewById(R.id.save_btn);
		deleteButton = itemView.findViewById(R.id.delete_btn);
		eyeButton = itemView.findViewById(R.id.eye_btn);
		downloadContainer = itemView.findViewById(R.id.downloadTextAndButton);
		postingDate = itemView.findViewById(R.id.posting_date);
		buildingAuthor = itemView.findViewById(R.id.building_author);
		downloadsAmount = itemView.findViewById(R.id.downloads_amount);
	}

	public TextView getBuildingName() {
		return buildingName;
	}

	public SimpleDraweeView getBuildingImage() {
		return buildingImage;
	}

	public View getSaveButton() {
		return saveButton;
	}

	public View getDeleteButton() {
		return deleteButton;
	}

	public View getEyeButton() {
		return eyeButton;
	}

	public View getDownloadContainer() {
		return downloadContainer;
	}

	public TextView getPostingDate() {
		return postingDate;
	}

	public TextView getBuildingAuthor() {
		return buildingAuthor;
	}

	public TextView getDownloadsAmount() {
		return downloadsAmount;
	}
}
