/*
 * Links a ScheduleBlock with the views that draw it (a colour image and a legend layout with its
 * text) so that the model and the display change together. Id, module type and defined-state calls
 * are forwarded to the wrapped block, and setDefined also shows or hides the image and the legend
 * to match.
 */
package com.tallelix.myvario.programs;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

public class ScheduleColorBlock implements Serializable {
	
	private static final long serialVersionUID = 2L;
	
	/**
	 * The forwarding methods read whichever block is held when they are called, so it must not be
	 * null when they run.
	 */
	public ScheduleBlock scheduleBlock;
	private ImageView colorImageView;
	private LinearLayout legend;
	private TextView legendText;
	
	public ScheduleColorBlock(ScheduleBlock scheduleBlock, ImageView colorImageView, LinearLayout legend, TextView legendText) {
		this.scheduleBlock = scheduleBlock;
		this.colorImageView = colorImageView;
		this.legend = legend;
		this.legendText = legendText;
	}

	public ScheduleBlock getScheduleBlock() {
		return scheduleBlock;
	}

	public void setScheduleBlock(ScheduleBlock scheduleBlock) {
		this.scheduleBlock = scheduleBlock;
	}

	public ImageView getColorImageView() {
		return colorImageView;
	}

	public void setColorImageView(ImageView colorImageView) {
		this.colorImageView = colorImageView;
	}

	public LinearLayout getLegend() {
		return legend;
	}

	public void setLegend(LinearLayout legend) {
		this.legend = legend;
	}

	public TextView getLegendText() {
		return legendText;
	}

	public void setLegendText(TextView legendText) {
		this.legendText = legendText;
	}
	
	public int getId() {
		return scheduleBlock.getId();
	}

	public void setId(int id) {
		scheduleBlock.setId(id);
	}

	public int getModuleType() {
		return scheduleBlock.getModuleType();
	}

	public void setModuleType(int moduleType) {
		scheduleBlock.setModuleType(moduleType);
	}

	public boolean isDefined() {
		return scheduleBlock.isDefined();
	}

	/**
	 * The block's flag is updated first, then the views follow it. INVISIBLE keeps the hidden
	 * views' layout space, unlike GONE. legendText's own visibility is not changed here.
	 */
	public void setDefined(boolean defined) {
		scheduleBlock.setDefined(defined);
		if (defined) {
			setBlockVisibility(View.VISIBLE);
		} else {
			setBlockVisibility(View.INVISIBLE);
		}
	}
	
	private void setBlockVisibility(int visibility) {
		colorImageView.setVisibility(visibility);
		legend.setVisibility(visibility);
	}
}
