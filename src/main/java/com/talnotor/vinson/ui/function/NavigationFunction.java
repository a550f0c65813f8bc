/*
 * Root page base that adds a login box, a sliding menu drawer loaded from the API and a loading
 * indicator to the content that subclasses inflate. createView runs the base setup first, so
 * contentView exists, then builds the user box and the drawer. The menu button stays disabled
 * until the menu request answers, either way, and a failed request is retried after five seconds.
 * Taps on the menu button, the overlay, tiles and the login box all reach one onClick that
 * branches on the target. Menu items from the drawer and from tiles go through openMenuItem, which
 * checks availability before it loads a function, plays a video or opens a web page.
 */
package com.talnotor.vinson.ui.function;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.common.base.util.DialogUtils;
import com.app.common.base.util.DisplayUtils;
import com.app.common.base.util.ListUtils;
import com.talnotor.vinson.network.ApiClient;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.holders.ShowPlayerEvent;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.holders.LoadRequest;
import com.talnotor.vinson.holders.OpenGuideEvent;
import com.talnotor.vinson.managers.LanguageManager;
import com.talnotor.vinson.managers.PlaybackController;
import com.talnotor.vinson.managers.UserManager;
import com.talnotor.vinson.pojo.ApiResponse;
import com.talnotor.vinson.pojo.Video;
import com.talnotor.vinson.pojo.VideoCategory;
import com.talnotor.vinson.pojo.utopia.GigyaUser;
import com.talnotor.vinson.pojo.utopia.MenuItem;
import com.talnotor.vinson.pojo.utopia.MenuItems;
import com.talnotor.vinson.ui.activities.VinsonActivity;
import com.talnotor.vinson.ui.adapters.MenuAdapter;
import com.talnotor.vinson.ui.views.tiles.CategoryTile;
import com.talnotor.vinson.util.DrawableFactory;
import com.talnotor.vinson.util.UiUtils;

import java.util.ArrayList;

import nl.sbs.sbs6.utopia.R;

public abstract class NavigationFunction extends BaseFunctionView implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private TextView userNameView;
	private TextView welcomeView;
	private View userBox;

	private View menuContent;
	private View menuOverlay;
	private ListView drawerList;
	protected View menuButton;

	private View loadingView;

	private MenuAdapter menuAdapter;

	private GigyaUser currentUser;

	protected ApiClient apiClient;

	public NavigationFunction(Context context, Bundle args)
	{
		// showsAsRoot is always true here, so going back from a navigation page shows the player
		// page rather than removing the function.
		super(context, true, args);
	}

	@Override
	protected void onAttach(VinsonActivity activity)
	{
		apiClient = VinsonApp.getInstance().getDataManager();
	}

	@Override
	public View createView(VinsonActivity activity, ViewGroup parent)
	{
		// Must run first: it sets activity, inflater and contentView, which the user box and
		// drawer setup below read.
		super.createView(activity, parent);

		getAndSetUserBox();
		getAndSetHamburger();
		return this;
	}

	protected void getAndSetUserBox()
	{
		// With login disabled, only the box is hidden and the name and welcome views are never
		// looked up, but the loading view is still set up below.
		if (ConfigManager.getBoolean("LoginDisabled"))
		{
			userBox = contentView.findViewById(R.id.loginblock_user_box);
			userBox.setVisibility(View.GONE);
		}
		else
		{
			userBox = contentView.findViewById(R.id.loginblock_user_box);
			DrawableFactory.setBackgroundFromFile("user_bg", userBox);

			// These lookups use this view's findViewById, which also finds views inside
			// contentView because createView has already added it as a child.
			DrawableFactory.setImageFromFile("login_arrow", (ImageView) findViewById(R.id.loginblock_user_arrow));
			DrawableFactory.setImageFromFile("login_icon", (ImageView) findViewById(R.id.loginblock_passport_logo));

			userBox.setOnClickListener(this);

			userNameView = (TextView) contentView.findViewById(R.id.loginblock_user_name);

			welcomeView = (TextView) contentView.findViewById(R.id.loginblock_user_welcome);

			GigyaUser user = UserManager.getInstance().getUser();
			// The second line of text names what a tap on the box will do, as in the last branch
			// of onClick: log out when logged in, log in otherwise.
			if (user.isLoggedIn())
			{
				userNameView.setText(user.displayName);
				welcomeView.setText(LanguageManager.getInstance().getValue("logout"));
			}
			else
			{
				userNameView.setText(LanguageManager.getInstance().getValue("passport"));
				welcomeView.setText(LanguageManager.getInstance().getValue("login"));
			}
		}
		loadingView = contentView.findViewById(R.id.loading);
		// isBusy reads this view's visibility, so the layout's initial visibility decides whether
		// the page starts out busy.
		loadingView.setBackground(DrawableFactory.createLoaderCircle(getContext()));
	}

	protected void getAndSetHamburger()
	{
		menuButton = contentView.findViewById(R.id.top_menu);
		// Kept disabled until a getMenu callback has set an adapter, so the drawer can't be opened
		// while it has none.
		menuButton.setEnabled(false);

		drawerList = (ListView) contentView.findViewById(R.id.left_drawer);
		menuContent = contentView.findViewById(R.id.menu_content);
		menuOverlay = contentView.findViewById(R.id.menu_stealer);
		menuButton.setOnClickListener(this);
		menuOverlay.setOnClickListener(this);

		drawerList.setOnItemClickListener(this);
		// The drawer starts 240 dp off the left edge. Every close uses the same offset and opening
		// animates x to 0, the value isDrawerOpen and closeDrawer test.
		drawerList.setX(-DisplayUtils.dpToPx(activity, 240f));

		menuOverlay.setBackgroundColor(ConfigManager.getColor("overlay_background"));
		drawerList.setBackgroundColor(ConfigManager.getColor("menu_background"));
		drawerList.setSelector(DrawableFactory.createLoaderSelector());
		drawerList.setDivider(new ColorDrawable(ConfigManager.getColor("separator_top")));
		drawerList.setDividerHeight(1);

		getMenu();
	}

	private void getMenu()
	{
		apiClient.getMenuItems(new Response.Listener<ApiResponse<MenuItems>>()
		{
			@Override
			public void onResponse(ApiResponse<MenuItems> response)
			{
				// Each response builds a new adapter, so a later successful retry replaces the
				// empty one set on error.
				menuAdapter = new MenuAdapter(activity, response.ResponseObject.MenuItems);
				drawerList.setAdapter(menuAdapter);
				menuButton.setEnabled(true);
			}

		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// An empty adapter lets the drawer open and gives item taps an adapter to read. A
				// retry is posted after 5 * 1000 ms, and retries go on for as long as errors keep
				// coming.
				menuAdapter = new MenuAdapter(activity, ListUtils.newList());
				drawerList.setAdapter(menuAdapter);
				menuButton.setEnabled(true);
				
				// retry loading the menu
				drawerList.postDelayed(new Runnable()
				{		
					@Override
					public void run()
					{
						getMenu();
					}
				}, 5*1000);
			}
		});
	}

	protected void showLogoutDialog()
	{
		// Of the two listeners, the first does nothing. The second logs out, with true passed to
		// logout as is, and restores the logged-out labels from getAndSetUserBox.
		DialogUtils.showConfirmDialog(getResources().getString(R.string.app_name), LanguageManager.getInstance().getValue("utopia_logout_question"), LanguageManager.getInstance().getValue("cancel"), LanguageManager.getInstance().getValue("ok"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		}, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				UserManager.getInstance().logout(true);
				userNameView.setText(LanguageManager.getInstance().getValue("passport"));
				welcomeView.setText(LanguageManager.getInstance().getValue("login"));
			}
		}, activity);
	}

	protected void launchLogin()
	{
		// Does nothing when login is disabled; otherwise asks the activity to start the login
		// function by its key.
		if (!ConfigManager.getBoolean("LoginDisabled")) activity.onStartFunction(new LoadRequest("gigya_login"));
	}

	@Override
	public void onClick(View target)
	{
		// Both targets toggle the drawer, and an x below 0 counts as closed. Opening fades the
		// content and hides it at the end, slides the list to 0 and shows the overlay, which takes
		// the next tap and closes it.
		if (target == menuButton || target == menuOverlay)
		{
			if (drawerList.getX() < 0)
			{
				menuContent.animate().alpha(0f).withEndAction(new Runnable()
				{
					@Override
					public void run()
					{
						menuContent.setVisibility(View.INVISIBLE);
					}
				});
				drawerList.animate().x(0);
				menuOverlay.setVisibility(View.VISIBLE);
			}
			else
			{
				menuContent.animate().alpha(1f).withStartAction(new Runnable()
				{
					@Override
					public void run()
					{
						menuContent.setVisibility(View.VISIBLE);
					}
				});
				drawerList.animate().x(-DisplayUtils.dpToPx(activity, 240f));
				menuOverlay.setVisibility(View.GONE);
			}
		}
		else if (target instanceof CategoryTile)
		{
			// A tile carries its model in its tag. A tag that is neither a MenuItem nor a Video is
			// cast to VideoCategory.
			if (target.getTag() instanceof MenuItem)
			{
				MenuItem menuItem = (MenuItem) target.getTag();
				openMenuItem(menuItem);
			}
			else if (target.getTag() instanceof Video)
			{
				Video clickedVideo = (Video) target.getTag();
				// Videos play only when the user has their availability; otherwise the upsell
				// dialog names what is missing.
				if (UserManager.getInstance().hasAvailability(clickedVideo.Availability)) playVideo(clickedVideo);
				else UiUtils.showUpsellDialog(getContext(), clickedVideo.Availability);
			}
			else
			{
				VideoCategory clickedVideoCategory = (VideoCategory) target.getTag();
				// The category page gets its title and videos through this bundle, posted on the
				// bus as a vodcategory load request.
				Bundle args = new Bundle(2);
				args.putString("title", clickedVideoCategory.Name);
				args.putParcelableArrayList("videos", (ArrayList<? extends Parcelable>) clickedVideoCategory.Videos);
				BusProvider.getBus().post(new LoadRequest("vodcategory", args));
			}
		}
		else
		{
			// Any other target, such as the user box, toggles the login state.
			if (UserManager.getInstance().isLoggedIn()) showLogoutDialog();
			else launchLogin();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
	{
		// position indexes the current menu adapter. The drawer then closes with the same steps as
		// closeDrawer.
		MenuItem menuItem = menuAdapter.getItem(position);
		openMenuItem(menuItem);
		menuContent.animate().alpha(1f).withStartAction(new Runnable()
		{
			@Override
			public void run()
			{
				menuContent.setVisibility(View.VISIBLE);
			}
		});
		drawerList.animate().x(-DisplayUtils.dpToPx(activity, 240f));
		menuOverlay.setVisibility(View.GONE);
	}

	protected void openMenuItem(MenuItem menuItem)
	{
		// Read again on each open, since the login state can change between taps.
		currentUser = UserManager.getInstance().getUser();
		// Availability gates every action. A native item whose type matches none of the checks and
		// that is not ExternalView does nothing. A non-native item plays when StreamKey is set and
		// is otherwise opened externally or as a web page. For example, IsPersonalized true while
		// logged out gives openWebPage(false, url).
		if (UserManager.getInstance().hasAvailability(menuItem.Availability))
		{
			if (menuItem.IsNative)
			{
				if (menuItem.isLoginItem())
				{
					if (currentUser.isLoggedIn()) showLogoutDialog();
					else launchLogin();
				}
				else if (menuItem.isLivestreamsItem()) BusProvider.getBus().post(new LoadRequest("channels"));
				else if (menuItem.isOpenClipsView()) BusProvider.getBus().post(new OpenGuideEvent(false));
				else if (menuItem.isOpenPlaylistView()) BusProvider.getBus().post(new OpenGuideEvent(true));
				else if (menuItem.ExternalView) UiUtils.showExternalLinkDialog(activity, menuItem.TargetUrl);
			}
			else if (menuItem.StreamKey != null) playVideo(new Video(menuItem));
			else if (menuItem.ExternalView) UiUtils.showExternalLinkDialog(activity, menuItem.TargetUrl);
			else openWebPage(menuItem.IsPersonalized && currentUser.isLoggedIn(), menuItem.TargetUrl);
		}
		else
		{
			//show unavailable dialog
			UiUtils.showUpsellDialog(getContext(), menuItem.Availability);
		}
	}

	protected void openWebPage(boolean personalized, String url)
	{
		Bundle webArgs = new Bundle();
		webArgs.putBoolean("token", personalized);
		webArgs.putString("url", url);
		// Started through the activity directly, whereas most other load requests in this class
		// are posted on the bus.
		activity.onStartFunction(new LoadRequest("web", webArgs));
	}

	public void playVideo(Video video)
	{
		// Playback starts before ShowPlayerEvent is posted on the bus.
		PlaybackController.getInstance().playVideo(video, null);
		BusProvider.getBus().post(new ShowPlayerEvent());
	}

	public boolean closeDrawer()
	{
		// Returns true only when it closed an open drawer, so a back handler can stop there. A
		// drawer that is still animating counts as closed.
		if (drawerList.getX() == 0)
		{
			menuContent.animate().alpha(1f).withStartAction(new Runnable()
			{
				@Override
				public void run()
				{
					menuContent.setVisibility(View.VISIBLE);
				}
			});
			drawerList.animate().x(-DisplayUtils.dpToPx(activity, 240f));
			menuOverlay.setVisibility(View.GONE);
			return true;
		}
		else return false;
	}

	public boolean isDrawerOpen()
	{
		return (drawerList.getX() == 0);
	}

	protected void showLoading()
	{
		loadingView.setVisibility(View.VISIBLE);
	}

	protected void hideLoading()
	{
		loadingView.setVisibility(View.GONE);
	}

	public boolean isBusy()
	{
		// Busy for as long as the loading view is visible, which showLoading and hideLoading
		// control.
		return loadingView.getVisibility() == View.VISIBLE;
	}

}
