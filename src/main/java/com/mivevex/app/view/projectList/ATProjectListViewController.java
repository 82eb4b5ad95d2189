package com.mivevex.app.view.projectList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.app.component.DDCallLater;
import com.mivevex.app.component.IForcedImageLoader;
import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.cache.SmartImageLoader;
import com.mivevex.app.core.cache.SmartImageLoaderHandler;
import com.mivevex.app.core.parser.ParserGetProjectList;
import com.mivevex.app.core.request.ATVSRRequest;
import com.mivevex.app.core.request.LoadingController;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ExtrasKeys;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.core.statics.Utils;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATProjectVO;
import com.mivevex.app.skin.Skin;
import com.mivevex.app.view.IATView;
import com.mivevex.app.view.descriptors.ATGridWithTitleDescriptor;
import com.mivevex.app.view.descriptors.ATProjectThumbDescriptor;
import com.dorvotec.app.R;

import java.util.ArrayList;

public class ATProjectListViewController extends Activity implements OnItemClickListener, IForcedImageLoader, IATView {
    // Member variables
    public ArrayList<ATProjectVO> dataProvider = null;
    private SmartImageLoader _imageLoader;
    private Model model = Model.getInstance();
    private Controller controller = Controller.getInstance();
    private Skin skin = Skin.getInstance();
    private Boolean activityIsTab = false; // Flag tab activity
    private LoadingController requestLoader; // Loading screen
    private GridView gridView; // Container for the grid
    private ATGridWithTitleDescriptor descriptor;
    private LayoutInflater mInflater;
    private Button homeButton;

    /**
     * Called on stop. It drops the bitmaps of the background and of every recorded thumbnail to
     * free memory, and restarts the view list empty. setAllImages and forceLoadingOfVisibleImages
     * restore them on resume.
     */
    @Override
    public void clearAllImages() {
        descriptor.getSubviewHolder().setBackgroundResource(0);
        for (ImageView i : imageViews) {
            i.setImageBitmap(null);
        }
        imageViews = new ArrayList<ImageView>();
        removeHomeButton();
    }

    /**
     * removes the home button
     */
    public void removeHomeButton() {
        if (homeButton != null && descriptor != null) {
            descriptor.getTitleBar().removeView(homeButton);
            homeButton = null;
        }
    }

    /**
     * Restores the skin-dependent visuals. Called from onCreate, onResume and after rotation, so
     * it must stay repeatable.
     */
    @Override
    public void setAllImages() {
        // Hide the black background behind the grid and set cache color to 0
        // (White by default during scrolling)
        if (gridView != null) {
            gridView.setCacheColorHint(0);
            gridView.invalidateViews();
            gridView.invalidate();
            controller.configureGridView(gridView, _scrollListener);
        }

        // Let the skin load the background image asynchronously
        if (descriptor != null) {
            final RelativeLayout background = descriptor.getSubviewHolder();
            skin.getBackgroundImage(this, new SmartImageLoaderHandler() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        background.setBackgroundDrawable(skin.resizeBitmap(bitmap));
                    }
                }
            });
        }
        // The old home button is removed first, so repeated calls never stack a second button in
        // the title bar. This line dereferences descriptor without the null check above.
        removeHomeButton();
        homeButton = controller.addHomeButton(this, descriptor.getTitleBar());
    }

    @Override
    protected void onStart() {
        super.onStart();
        controller.currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.currentActivity = this;
        setAllImages();
        forceLoadingOfVisibleImages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Images are cleared one second after pausing, by the delayed call, rather than
        // immediately.
        DDCallLater delayedCall = new DDCallLater();
        delayedCall.clearImages(this, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        clearAllImages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyContent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Terminate the applicaton with the Android back button if activity is a tab.
        // Otherwise go back to the previous view.

        boolean result;
        // As a tab, back closes the whole application instead of returning to the previous view.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && activityIsTab) {
            controller.quit();
            result = true;
        } else { // Let the system handle it
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * This method is triggered right after the orientation of the screen changes.
     * The data is not changed, but all values based on the device orientation are adjusted.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Without rendered rows there is no adapter to refresh, so a rotation before the response
        // arrives, or after an empty one, changes nothing here.
        if (adapter != null) {
            // Column width depends on orientation and is recalculated before the grid and the
            // adapter use Model.columnWidth.
            controller.calculateColumnWidth();
            adapter.notifyDataSetChanged();
            gridView.setColumnWidth(Model.columnWidth);
            gridView.invalidateViews();
            setAllImages();
            gridView.invalidateViews();
            DDCallLater delayedCall = new DDCallLater();
            // Visible images are reloaded one second after the rotation, once the grid has laid
            // out its children again.
            delayedCall.callLater(this, 1000);
        }

    }

    /**
     * showing and initiation of the view
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create wait animation
        requestLoader = new LoadingController(this);

        _imageLoader = SmartImageLoader.getSharedInstance(this);
        // Get mInflater object for getView method of ImageAdapter
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Determine the column width if not yet done
        controller.calculateColumnWidth();

        // Use the ATGridWithTitleDescriptor class to access content of View
        View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_grid, null);
        setContentView(v);
        descriptor = new ATGridWithTitleDescriptor(v);
        // Set the color of the title bar
        descriptor.getTitleBar().setBackgroundColor(
                skin.getColorByKey(Skin.NAVIGATIONBAR_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA));

        // Get the gridView from the descriptor
        gridView = descriptor.getGrid();
        // Set properties of the gridview and register the scroll listener
        controller.configureGridView(gridView, _scrollListener);

        // A recreated activity restores link, template and the tab marker from its own saved
        // state, not from the intent. The tab marker is stored only when true, so its mere
        // presence signals a tab.
        if (savedInstanceState != null) { // Recreate activity
            link = savedInstanceState.getString(ExtrasKeys.LINK);
            template = savedInstanceState.getString(ExtrasKeys.TEMPLATE);

            // Check for tab marker in saved state
            activityIsTab = savedInstanceState.containsKey(ExtrasKeys.IS_TAB);
        } else { // New activity
            // Without extras, link and template keep their empty defaults and the request is sent
            // with them.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey(ExtrasKeys.LINK)) { // Takes the request string for the activity
                    link = extras.getString(ExtrasKeys.LINK);
                }
                if (extras.containsKey(ExtrasKeys.TEMPLATE)) { // Takes the template string for the activity
                    template = extras.getString(ExtrasKeys.TEMPLATE);
                }
                // Check for tab marker
                if (extras.containsKey(ExtrasKeys.IS_TAB)) {
                    activityIsTab = true;
                }
            }
        }

        // Set undefined parts of views according to the selected skin
        setAllImages();

        // Send the request to the VSR
        controller.sendRequest(this, template, link, _requestHandler, requestLoader);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putString(ExtrasKeys.TEMPLATE, template); // Save the template string that indicates the right activity
        outState.putString(ExtrasKeys.LINK, link); // Save which query belongs to this view
        if (activityIsTab) { // Save that this activity is a tab
            outState.putBoolean(ExtrasKeys.IS_TAB, true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The adapter and grid reference are released before rendering again. render then needs
        // gridView, which is taken again from the descriptor.
        destroyContent();
        gridView = descriptor.getGrid();
        render();
    }

    /**
     * Response to the request. The data is parsed and assigned to the containers. Then the cell rendering is triggered.
     */
    private Handler _requestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The loading screen is stopped for every response, including errors.
            requestLoader.stop();
            // Read the data out of the message
            Bundle bundle = msg.getData();

            if (bundle != null) {

                String error = bundle.getString(ATVSRRequest.ERROR);
                // Only responses that carry an error string are handled. A non-connection,
                // non-parse value is treated as success, with the parsed result looked up in
                // model.parserCache under the RESULT key.
                if (error != null) {
                    if (error.equals(ATAppSettings.NO_CONNECTION)) {
                        // Show no network connection error
                        descriptor.getErrorText().setVisibility(View.VISIBLE);
                        descriptor.getErrorText().setText(Translate.__("No Internet Connection!"));
                    } else {
                        descriptor.getErrorText().setVisibility(View.INVISIBLE);
                        if (error.equals(ATAppSettings.PARSE_ERROR)) {
                            // Data could not be parsed
                            controller.makeAlert(Translate.__("error_message"), Translate.__("error_title"), null);
                        } else {
                            // Fetch the parsed data from the model cache
                            String data = bundle.getString(ATVSRRequest.RESULT);
                            // The parser object is fetched from the shared cache rather than sent
                            // in the message.
                            ParserGetProjectList result = (ParserGetProjectList) model.parserCache.get(data);

                            // Assign the data for the cell rendering
                            TextView titleText = descriptor.getTitle();
                            titleText.setText(result.title);
                            skin.styleTitleBar(descriptor.getTitleBar(), descriptor.getTitle());
                            dataProvider = result.dataProvider;

                            // Draw the content of the loaded request
                            render();
                        }
                    }

                }
            }
        }
    };

    // Some variables to memorize stuff for rendering/displaying
    private ImageAdapter adapter;

    /**
     * The adapter is replaced only when there is data. With an empty list the grid keeps its
     * previous adapter, but the click listener and the delayed image load are still set up.
     */
    private void render() {

        // Make assignments of the rendering template only if data is available
        // There should alteast be one item in the data source otherwise no
        // rendering is required
        if (dataProvider != null && dataProvider.size() > 0) {


            // One URL per project, in dataProvider order, so that adapter position equals
            // dataProvider index, even where a URL holds a comma.
            String[] imgList = new String[dataProvider.size()];
            int index = 0;
            for (ATProjectVO p : dataProvider) {

                imgList[index++] = p.image_host + p.image;
            }
            adapter = new ImageAdapter(this, imgList);


            gridView.setAdapter(adapter);
        }

        gridView.setOnItemClickListener(this);
        DDCallLater delayedCall = new DDCallLater();
        // Visible images are loaded after a 1 ms delay, once the new adapter has produced cells.
        delayedCall.callLater(this, 1);
    }

    /**
     * release resources
     */
    private void destroyContent() {
        // gridView is released only together with the adapter.
        if (adapter != null) {
            adapter.destroy();
            adapter = null;
            gridView = null;
        }
        if (homeButton != null) {
            homeButton.setBackgroundDrawable(null);
            homeButton = null;
        }
    }

    /**
     * Override this function it will be called on delayed calls
     */
    @Override
    public void forceLoadingOfVisibleImages() {
        // If there is no information, do nothing
        if (dataProvider == null || dataProvider.size() == 0) return;

        // Get the ready imageviews
        // The list contains the url to the image
        GridView g = gridView;

        int startIndex = g.getFirstVisiblePosition();
        int endIndex = g.getLastVisiblePosition();
        // Sometimes even with visible images on the display, a negative value for
        // endIndex is returned. In those situations, make sure that the holder views
        // for all the possible entries in the tableview are getting populated
        if (endIndex < 0) {
            // A negative last visible position means the grid has not laid out its children yet.
            // In that case up to model.prerenderImages cells are treated as visible.
            endIndex = model.prerenderImages;
        }

        // Index should not be higher than actual values in the list
        if (endIndex > dataProvider.size()) {
            // This caps endIndex at size, not size - 1, so a list of 10 items can reach i = 10 in
            // the loop. That is only harmless while getChildAt returns null for that extra
            // position.
            endIndex = dataProvider.size();
        }

        // Trigger rendering for visible cells only

        int counter = 0;
        // The loop runs from startIndex to endIndex inclusive, so endIndex must stay a valid
        // position or dataProvider.get(i) throws. getChildAt(counter) is relative to the first
        // visible cell: with startIndex 6, child 0 holds item 6.
        for (int i = startIndex; i <= endIndex; i++) {
            RelativeLayout cellHolderView = (RelativeLayout) g.getChildAt(counter);
            // The child can be null since the scrolling was triggered before the actual
            // window size was determined by the rendering engine
            if (cellHolderView != null) {
                // All the views are contained in this layout
                ATProjectThumbDescriptor cellDescriptor = new ATProjectThumbDescriptor(cellHolderView);

                // Get content element to rerender the images in that cell
                ImageView img = cellDescriptor.getImage();

                // Url to be used later on for setting the image
                ATProjectVO productDetailsVO = dataProvider.get(i);

                // The cached bitmap is shown at once under the MD5 key of the complete URL, and
                // the network load below replaces it when it arrives. A cache miss sets null,
                // which leaves the cell empty until then.
                img.setImageBitmap(_imageLoader.getBitmapFromMemCache(Controller.getInstance().MD5(productDetailsVO.completeURL())));

                final ImageView image = img;
                //try to get the image from the internet
                _imageLoader.getImageBitmap(Utils.getURLFromString(productDetailsVO.completeURL()), null,
                        new SmartImageLoaderHandler() {
                            @Override
                            public void run() {
                                if (bitmap != null) {
                                    image.setImageBitmap(bitmap);
                                }
                            }
                        });

            }

            counter++;
        }
    }

    /**
     * Handles the click on one entry in the table view
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Get the entry from the data provider
        ATProjectVO dataItem = dataProvider.get(position);
        // Make the transisition to the next activity
        controller.navigateToTemplate(this, dataItem.template, "", dataItem.link);
    }

    /**
     * Renders each cell in the table view
     *
     */

    public class ImageAdapter extends BaseAdapter {

        private Activity activity;

        private String[] list = null;

        // Containers for the image views of the cells
        protected ImageView[] imgList = null;

        /**
         * imageUrlList is always assigned to list, so a null argument leaves list null and
         * getCount throws. An empty array yields an adapter with no cells.
         */
        public ImageAdapter(Activity a, String[] imageUrlList) {
            if ((imageUrlList == null) || (imageUrlList.length == 0)) {
                list = new String[0];
            }
            activity = a;
            list = imageUrlList;
            // Create the containers for all the cells
            if (imageUrlList != null) {
                imgList = new ImageView[imageUrlList.length];
            }
        }

        /**
         * No resources are held here, so destroy does nothing.
         */
        public void destroy() {
        }

        @Override
        public int getCount() {
            return list.length;
        }

        @Override
        public Object getItem(int position) {
            return list[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return super.hasStableIds();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Positions come from the adapter built in render, whose length matches dataProvider
            // only while no image URL contains a comma.
            ATProjectVO productDetailsVO = dataProvider.get(position);

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.thumb_project, null);
                ATProjectThumbDescriptor mHolder = new ATProjectThumbDescriptor(convertView);
                if (convertView != null) {
                    convertView.setTag(mHolder);
                }
            }

            // A recycled view without an ATProjectThumbDescriptor tag cannot be reused, so a fresh
            // cell is inflated instead.
            if (convertView != null) {
                if (!(convertView.getTag() instanceof ATProjectThumbDescriptor)) {
                    convertView = mInflater.inflate(R.layout.thumb_project, null);
                    ATProjectThumbDescriptor mHolder = new ATProjectThumbDescriptor(convertView);

                    if (convertView != null) {
                        convertView.setTag(mHolder);
                    }
                }
            }
            if (convertView != null) {
                ATProjectThumbDescriptor cellDescriptor = (ATProjectThumbDescriptor) convertView.getTag();
                cellDescriptor.getSubviewHolder();

                // Set the footer text
                TextView title = cellDescriptor.getTitle();
                title.setTextColor(skin.getColorByKey(Skin.THUMB_FOOTER_TEXT_COLOR));
                skin.styleProjectThumbFooter(title);
                title.setText(Html.fromHtml(productDetailsVO.profile));
                title.invalidate();
                title.computeScroll();

                // Set the background color for the footer text
                title.setBackgroundColor(
                        skin.getColorByKey(Skin.THUMB_FOOTER_BACKGROUND_COLOR, Skin.THUMB_FOOTER_BACKGROUND_ALPHA)
                );
                // Hide the white background if there is no text
                if (productDetailsVO != null && productDetailsVO.name.equals("")) {
                    title.setBackgroundColor(0);
                }

                ImageView img = cellDescriptor.getImage();
                // Color in which the background image will be shown
                img.setBackgroundColor(Color.WHITE);

                img.setImageBitmap(_imageLoader.getBitmapFromMemCache(Controller.getInstance().MD5(productDetailsVO.completeURL())));
                //try to get the image from the internet
                if (productDetailsVO != null) {
                    final ImageView image = img;
                    _imageLoader.getImageBitmap(Utils.getURLFromString(productDetailsVO.completeURL()), null,
                            new SmartImageLoaderHandler() {
                                @Override
                                public void run() {
                                    if (bitmap != null) {
                                        image.setImageBitmap(bitmap);
                                    }
                                }
                            });
                }

                // Thumbnails are square, with both sides set to Model.columnWidth. That width is
                // recomputed on rotation, so cells take the new size when they are redrawn.
                img.setLayoutParams(new RelativeLayout.LayoutParams(Model.columnWidth, Model.columnWidth));

                // Every image view handed out is recorded so that clearAllImages can drop its
                // bitmap on stop. The list grows with each getView call until it is cleared.
                imageViews.add(img);
            }
            return convertView;
        }

    }

    private String link = ""; // Container to hold the link that was sent to the server
    private String template = ""; // Container to hold the template
    private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();

    // Scroll listener used as an event handler
    private OnScrollListener _scrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView arg0, int scrollState) {

            switch (scrollState) {
                // Load the visible images once the scrolling has stopped
                case OnScrollListener.SCROLL_STATE_IDLE:
                    // Images load only when scrolling stops, so flinging through the grid triggers
                    // no downloads.
                    forceLoadingOfVisibleImages();
                    break;

            }
        }

        @Override
        public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
        }

    };

}
