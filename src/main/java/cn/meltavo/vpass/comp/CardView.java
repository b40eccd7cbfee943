/*
 * Renders a card template as a RelativeLayout of TextViews, one per template region, each placed
 * by dp margins and filled with substituted text, colors and a background. bind reuses existing
 * children, creates missing ones, hides extras, and lets a "sys_" first region style the card
 * itself instead of making a child. Remote backgrounds come from the ImageLoader cache; on a miss
 * a download is started into a hidden ImageView, and the card's list position is queued in
 * pendingIndices so the owner can bind it again once the image arrives. draw adds a new-badge and
 * a status overlay, both anchored top-right with bounds refreshed in onMeasure, and a bitmap-mesh
 * animation driven by animState.
 */
package cn.meltavo.vpass.comp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.CardsActivity;
import cn.meltavo.vpass.R;
import cn.meltavo.vpass.util.CommonUtils;
import cn.meltavo.vpass.vo.Card;
import cn.meltavo.vpass.vo.Region;
import cn.meltavo.vpass.vo.Template;

import image.loader.core.DisplayOptions;
import image.loader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

// 渲染卡券模板视图
public class CardView extends RelativeLayout 
{
	private boolean showNewBadge;
	private Bitmap meshBitmap;
	private int widthSpec;
	private Bitmap logoBitmap;
	private int status;
	private Drawable statusDrawable;
	private String templateName;

	private String logTag = "CardView";
	private FontTagParser textRenderer = null;
	private String separator = ",";
	
	private CardResources cardResources;
	
	/**
	 * Shows the default logo while a remote background is loading.
	 */
	private DisplayOptions placeholderHolder = new DisplayOptions();
	private ImageView imageView;
	/**
	 * Holds one entry per started download, so a position can appear more than once.
	 */
	private ArrayList pendingIndices = new ArrayList();
	public final String statusKey = "status";
	private String statusFormat = "%s_status_%s";
	private int defaultTextColor = Color.BLACK;
	/**
	 * Counts download attempts per substituted URL for the life of this view, so a URL that keeps
	 * failing stops being requested after three tries.
	 */
	private HashMap retryCounts = new HashMap();
	private String clickPrefix = "click_";
	private OnClickListener clickListener;
	private Drawable newBadge;
	
    /**
     * Holds x,y pairs for a grid of (meshWidth+1)*(meshHeight+1) points: with a 1 by 1 mesh that
     * is 4 points, 8 floats.
     */
    private final float[] vertices;
    private int vertexCount;
    
    private Paint meshPaint;
    
    // 0: no animation
    // 1: zooming
    // 2: zoom out    
    private int animState = 0;
    /**
     * Counts frames moved away from the rest position; animSteps caps it at 4.
     */
    private int animStep = 0;
    private int animSteps = 4;
    private int meshWidth = 1;
    private int meshHeight = 1;
    
	public CardView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	
		int count = (meshWidth + 1) * (meshHeight + 1);
        vertexCount = count;
		vertices = new float[count * 2];
		
		meshPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
        cardResources = new CardResources(getContext());
        
        textRenderer = new FontTagParser(context);
        
        logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_default);
        placeholderHolder.setPlaceholder(logoBitmap);
        
        imageView = new ImageView(context);
        
        Resources res = context.getResources();
        // Bounds are set in onMeasure, because they depend on the measured width.
        newBadge = res.getDrawable(R.drawable.card_new);
	}

	/**
	 * Joins each recognized keyword into one gravity mask and skips unknown words: for example
	 * {"right", "v_center"} yields RIGHT|CENTER_VERTICAL. If no word is recognized, the result is
	 * LEFT|TOP.
	 */
	private static int parseGravity(String[] attrs) {
		int result = -1;
		for (String attrValue : attrs){
			int value = 0;
			if (attrValue.equals("left")) {
				value = Gravity.LEFT;
			}
			else if (attrValue.equals("right")) {
				value = Gravity.RIGHT;
			}
			else if (attrValue.equals("top")) {
				value = Gravity.TOP;
			}
			else if (attrValue.equals("bottom")) {
				value = Gravity.BOTTOM;
			}
			else if (attrValue.equals("center")) {
				value = Gravity.CENTER;
			}
			else if (attrValue.equals("v_center")) {
				value = Gravity.CENTER_VERTICAL;
			}
			else if (attrValue.equals("h_center")) {
				value = Gravity.CENTER_HORIZONTAL;
			}
			
			if (value > 0){
				if (result != -1){
					result |= value;
				}
				else{
					result = value;
				}
			}
		}
		
		if (result == -1){
			return Gravity.LEFT|Gravity.TOP;
		}
		else{
			return result;
		}
	}
	
	private void bindRegion(TextView textView, Region region, RequestParams userData, int position)
	{
		// Clears the text and tags the view with its region first, because the rightOf lookup
		// finds siblings through that tag.
		textView.setText(null);
		textView.setTag(region);
		
		LayoutParams params = (LayoutParams)textView.getLayoutParams();
		
		String ref = region.rightOf;
		// The referenced sibling must have been bound earlier in this pass, since its current
		// margin and width are read; if no child matches, this view keeps the margins it had
		// before.
		if (ref != null && ref.length() > 0){
			// place this region right of the sibling it refers to
			for (int i = this.getChildCount() - 1; i >= 0; --i){
				View childView = this.getChildAt(i);
				Region siblingRegion = (Region)childView.getTag();
				if (siblingRegion.regionId != null && siblingRegion.regionId.equals(ref)){
					LayoutParams siblingParams = (LayoutParams)childView.getLayoutParams();
					
					int childWidth = siblingParams.width;
					// A WRAP_CONTENT or MATCH_PARENT sibling has no fixed width, so it is measured
					// unconstrained to get its natural width.
					if (childWidth <= 0){
						int specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
						childView.measure(specWidth, specWidth);
						childWidth = childView.getMeasuredWidth();
					}
					
					// For example a sibling at leftMargin 20px and 100px wide, with this region's
					// left at 5dp on a density-2 screen, puts this view at 20 + 100 + 10 = 130px.
					int x = siblingParams.leftMargin + childWidth;
					
					int leftMargin = (int)CommonUtils.dipToPx(getContext(), region.left);
					params.leftMargin = x + leftMargin;
					
					params.topMargin = (int)CommonUtils.dipToPx(getContext(), region.top);
					break;
				}
			}
		}
		else{
			int leftMargin = (int)CommonUtils.dipToPx(getContext(), region.left);
			params.leftMargin = leftMargin;
			
			int topMargin = (int)CommonUtils.dipToPx(getContext(), region.top);
			params.topMargin = topMargin;
		}
		
		
		// A width or height of zero or less means wrap the content.
		if (region.width > 0){
			int width = (int)CommonUtils.dipToPx(getContext(), region.width);
			params.width = width;
		}
		else{
			params.width = LayoutParams.WRAP_CONTENT;
		}
		
		if (region.height > 0){
			int height = (int)CommonUtils.dipToPx(getContext(), region.height);
			params.height = height;
		}
		else{
			params.height = LayoutParams.WRAP_CONTENT;
		}
		
		textView.setVisibility(region.visible ? View.VISIBLE : View.GONE);
		
		// bind the background...
		String url = region.imageFile;
		if (url != null && url.length() > 0){
			// A "sys_" prefix names a packaged drawable; any other value is treated as a URL for
			// the image loader.
			String realUri = FontTagParser.substituteVariables(url, userData);

			if (realUri.startsWith("sys_")) {
				String beforeGuid = CardResources.resourceName(realUri);
				int resId = cardResources.getResourceId(beforeGuid);
				textView.setBackgroundResource(resId);
			} else {
				ImageLoader li = ImageLoader.getInstance(getContext());
				Bitmap cacheBmp = li.getCache().getBitmap(realUri);
				// The quick cache lookup comes first, then the heavier cache load, before a
				// download is considered.
				if (cacheBmp == null) {
					cacheBmp = li.getCache().loadBitmap(realUri);
				}

				// 查找图片缓存
				if (cacheBmp == null) {
					int retryCount = 0;
					if (retryCounts.containsKey(realUri)) {
						retryCount = ((Integer) retryCounts.get(realUri)).intValue();
					}
					// Downloads run on the shared hidden imageView: the region's size becomes the
					// stamp size, 1000px wide when the region has no fixed width, and the height
					// is passed as set, which may be WRAP_CONTENT. On the fourth miss for a URL
					// the background is cleared instead.
					if (retryCount < 3) {
						StampSize stampSize = (StampSize) li.getStampSize();
						stampSize.width = params.width > 0 ? params.width : 1000;
						stampSize.height = params.height;
						imageView.setLayoutParams(params);

						pendingIndices.add(Integer.valueOf(position));
						retryCounts.put(realUri, Integer.valueOf(retryCount + 1));
						li.displayImage(imageView, realUri, placeholderHolder);
					} else {
						textView.setBackgroundDrawable(null);
					}
				} else {
					// A cached bitmap overrides the region's width and height with its own pixel
					// size.
					params.width = cacheBmp.getWidth();
					params.height = cacheBmp.getHeight();
					textView.setBackgroundDrawable(new BitmapDrawable(cacheBmp));
				}
			}
		}
		else{
			textView.setBackgroundDrawable(null);
		}
		
		String textColor = region.textColor;
		if (textColor != null){
			// The region color is hex without '#', so "FF0000" becomes "#FF0000"; Color.parseColor
			// throws IllegalArgumentException on any other format.
			String webColor = String.format("#%s", textColor);
			int parsedColor = Color.parseColor(webColor);
			
			textView.setTextColor(parsedColor);
		}
		else{
			textView.setTextColor(defaultTextColor);
		}
		
		String textGravity = region.textAlign;
		if (textGravity != null && textGravity.length() > 0){
			String[] alignments = textGravity.split(separator);
			int g = parseGravity(alignments);
			textView.setGravity(g);
		}
		else{
			textView.setGravity(Gravity.LEFT|Gravity.TOP);
		}
		
		if (region.maxRows > 0){
			textView.setMaxLines(region.maxRows);
		}
		else{
			textView.setMaxLines(Integer.MAX_VALUE);
		}
		
		// The sortOrder value is applied as extra line spacing in pixels, and zero or less resets
		// it.
		if (region.sortOrder > 0){
			textView.setLineSpacing(region.sortOrder, 1.0f);
		}
		else{
			textView.setLineSpacing(0, 1.0f);
		}
		
		String text = region.textFile;
		if (text != null){
			// parse the content...
			String real = FontTagParser.substituteVariables(text, userData);
			TextPaint paint = textView.getPaint();
			// Resets the paint so that state left by an earlier binding of a reused view does not
			// reach the new spans.
			paint.reset();
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			textView.setText(textRenderer.buildSpannedText(real, paint));
		}
		else{
			textView.setText(null);
		}
		
		textView.setLayoutParams(params);
		
		String clickTag = region.regionId;
		// A reused view drops the id it held; a click region sets its own below.
		textView.setId(View.NO_ID);
		if (clickTag != null){
			// A "click_" id gets the shared listener and the resource id named by the rest, so
			// "click_share" looks up an id named "share"; getIdentifier gives 0 when no such id
			// exists.
			if (clickTag.startsWith(clickPrefix)){
				textView.setOnClickListener(clickListener);
				String logicalId = clickTag.substring(clickPrefix.length());
				if (logicalId != null && logicalId.length() > 0){
					// map the logical name to the resource id of the same name
					Resources res = getContext().getResources();
					int id = res.getIdentifier(logicalId, "id", getContext().getPackageName());
					textView.setId(id);
				}
			}
			else{
				textView.setOnClickListener(null);
			}
		}
		else{
			// A region with no id drops the listener a reused view held.
			textView.setOnClickListener(null);
			textView.setClickable(false);
		}
	}

	/**
	 * The freshly created TextView's paint color becomes the fallback for regions with no
	 * textColor.
	 */
	private TextView createTextView()
	{
		TextView textView = new TextView(getContext());
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(params);
		
		Paint paint = textView.getPaint();
		int textColor = paint.getColor();
		defaultTextColor = textColor;
		return textView;
	}

	private void updateStatusOverlay()
	{
		// Only statuses 3, 4 and 5 have overlays, for example template "gold" with status 4 looks
		// up drawable "gold_status_used"; any other status, or a missing drawable, clears the
		// overlay.
		if (status != 0){
			String drawableName = null;
			
			switch (status){
			case 3:
				drawableName = String.format(statusFormat, templateName, "unactive");
				break;
			case 4:
				drawableName = String.format(statusFormat, templateName, "used");
				break;
			case 5:
				drawableName = String.format(statusFormat, templateName, "expired");
				break;
			}
			
			if (drawableName != null){
				int id = this.getContext().getResources().getIdentifier(drawableName, "drawable", CardsActivity.class.getPackage().getName());
				if (id > 0){
					Resources res = getContext().getResources();
					statusDrawable = res.getDrawable(id);
					
					int width = statusDrawable.getIntrinsicWidth();
					int height = statusDrawable.getIntrinsicHeight();
					
					int right = this.getMeasuredWidth();
					// Anchored to the top-right corner using the measured width, which is why
					// onMeasure calls this again.
					statusDrawable.setBounds(right - width, 0, right, height);
				}
				else{
					statusDrawable = null;
				}
			}
			else{
				statusDrawable = null;
			}
		}
		else{
			statusDrawable = null;
		}
	}
	
	public final ArrayList getPendingIndices()
	{
		return pendingIndices;
	}
		
	public final void setStatus(int status)
	{
		// Stores the code, rebuilds the overlay from it, then invalidates so draw shows the
		// change.
		this.status = status;
		updateStatusOverlay();
		invalidate();
	}

	public final void setOnRegionClickListener(OnClickListener listener)
	{
		clickListener = listener;
	}
	
	public final void bind(Card card, int position, boolean showNewBadge)
	{
		this.showNewBadge = showNewBadge;
		
		Template tmpl = card.template;
		RequestParams userData = card.extras;
		// The card's type field is used as the status code for the overlay.
		status = card.cardType;
		
		templateName = tmpl.templateName;
		Region[] regions = tmpl.regions;
		
		int viewCount = regions.length;
		
		int childCount = this.getChildCount();
		
		if (viewCount > 0){
			Region region = regions[0];
			String url = region.imageFile;
			// a "sys_" background on the first region styles the card itself
			boolean startsFromOne = false;
			
			if (url != null && url.length() > 0){
				String realUri = FontTagParser.substituteVariables(url, userData);
				// The first comma-separated token is the background name, and an optional second
				// token holds "bg|radius|line" as decimal ints, such as "16777215|8|0"; fewer than
				// three parts throw NoSuchElementException and non-numbers throw
				// NumberFormatException.
				StringTokenizer st = new StringTokenizer(realUri, separator);
				String first = st.nextToken();
				if (first.startsWith("sys_")) {
					int width = (int)CommonUtils.dipToPx(getContext(), region.width);
					int height = (int)CommonUtils.dipToPx(getContext(), region.height);
					
					ViewGroup.LayoutParams params = this.getLayoutParams();
					// Resizing the card needs existing layout params, so a view not yet attached
					// to a parent keeps its size.
					if(params != null){
						params.height = height;
						params.width = width;
						this.setLayoutParams(params);
					}
					
					if (st.hasMoreElements()) {
						String second = st.nextToken();
						StringTokenizer stColor = new StringTokenizer(second, "|");

						int bgColor = Integer.parseInt(stColor.nextToken());
						int cornerRadius = Integer.parseInt(stColor.nextToken());
						int lineColor = Integer.parseInt(stColor.nextToken());

						Drawable bg = cardResources.createBackground(first, width, height, bgColor, cornerRadius, lineColor);
						this.setBackgroundDrawable(bg);
					} else {
						 String cardName = CardResources.resourceName(realUri);
						 int resId = cardResources.getResourceId(cardName);
						 this.setBackgroundResource(resId);
					}

					
					// The first region is used up by the card background, so child views start at
					// region 1.
					startsFromOne = true;
				}
			}
			
			// Child i shows region index; for example with 5 regions starting from one and 6
			// children, children 0-3 get regions 1-4 and children 4 and 5 are hidden.
			int index = startsFromOne ? 1 : 0;
			if (childCount > 0){
				int maxCount = Math.max(viewCount, childCount);
				for (int i = 0; i < maxCount;){
					if (index < viewCount){
						boolean newCreated = false;
						TextView textView = null;
						// New children are created only past the existing ones and are added after
						// binding, so they never match their own rightOf lookup.
						if (i >= childCount){
							textView = createTextView();
							newCreated = true;
						}
						else{
							textView = (TextView)getChildAt(i);
						}
						
						textView.setVisibility(View.VISIBLE);
						bindRegion(textView, regions[index], userData, position);
						if (newCreated){
							this.addView(textView);
						}
					}
					else{
						 if (i < childCount){
							 View child = this.getChildAt(i);
							 child.setVisibility(View.GONE);
						 }
					}
					i++;
					++index;
				}
			}
			else{
				// With no children yet, one TextView is made for each region from the start index
				// onward.
				for (int i = index; i < viewCount; ){
					TextView textView = this.createTextView();
					textView.setVisibility(View.VISIBLE);
					bindRegion(textView, regions[i], userData, position);
					this.addView(textView);
					++i;
				}
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// The width spec is kept in a field; the badge bounds are computed from the new measured
		// width.
		this.widthSpec = widthMeasureSpec;
		
		int right = this.getMeasuredWidth();
		int left = this.getMeasuredWidth() - newBadge.getIntrinsicWidth();
		int bottom = newBadge.getIntrinsicHeight();
		newBadge.setBounds(left, 0, right, bottom);
		updateStatusOverlay();
	}

	@Override
	public void draw(Canvas canvas)
	{
		canvas.setDrawFilter(CommonUtils.drawFilter);
		// While animating, the mesh bitmap replaces the normal drawing of children and the new
		// badge, and each frame invalidates to schedule the next one.
		if (animState > 0){
			canvas.drawBitmapMesh(meshBitmap, meshWidth, meshHeight, vertices, 0, null, 0, meshPaint);
			if (animState == 1){
				if (animStep >= animSteps){
					animState = 2;
				}
				else{
					// Zooming shifts the second mesh point by one pixel left and down per frame;
					// after 4 frames it is 4px off, then state 2 moves it back one step per frame.
					vertices[2] = vertices[2] - 1.0f;
					vertices[3] = vertices[3] + 1.0f;
					animStep++;
				}
				this.invalidate();
			}
			else if (animState == 2){
				if (animStep <= 0){
					animState = 0;
				}
				else{
					vertices[2] = vertices[2] + 1.0f;
					vertices[3] = vertices[3] - 1.0f;
					animStep--;
				}
				this.invalidate();
			}
		}
		else{
			super.draw(canvas);

			if (showNewBadge){
				newBadge.draw(canvas);
			}
		}
		
		// The status overlay is drawn in both branches, on top of the mesh or the children.
		if (statusDrawable != null){
			statusDrawable.draw(canvas);
		}
	}
}
