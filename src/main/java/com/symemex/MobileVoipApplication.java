/*
 * Configures the shared mobile VoIP framework for this app when init runs. It first copies this
 * package's generated resource ids into static fields of QuickActionResource and AppTabControl,
 * then picks an application type from the app_name string. Finally it passes that type, the
 * descriptive strings, layout, view, menu and drawable ids, and the activity classes to Init. The
 * static ids are all assigned before Init is called.
 */
package com.symemex;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import shared.MobileVoip.AppTabControl;
import shared.MobileVoip.MobileApplication;
import shared.QuickAction.QuickActionResource;

public class MobileVoipApplication extends MobileApplication {
	@Override
	protected void init(){

		// The call log label is taken from the same app_name string that is read again below for
		// the type check, and it is passed to Init as its fifth argument.
		String CallLogLabel=this.getResources().getString(R.string.app_name);

		// Resources 
        QuickActionResource.anim.rail = R.anim.rail;
        // Each QuickActionResource field receives the id generated for this package, so code in
        // the shared packages can reach these arrows, views, layouts and animation styles without
        // this package's R class.
        QuickActionResource.id.arrow_down = R.id.arrow_down;
        QuickActionResource.id.arrow_up = R.id.arrow_up;

        QuickActionResource.id.icon = R.id.icon;

        QuickActionResource.id.title = R.id.title;

        QuickActionResource.id.tracks = R.id.tracks;

        QuickActionResource.layout.action_item = R.layout.action_item;
        QuickActionResource.layout.quickaction = R.layout.quickaction;

        QuickActionResource.style.Animations_PopDownMenu = R.style.Animations_PopDownMenu;
        QuickActionResource.style.Animations_PopDownMenu_Center = R.style.Animations_PopDownMenu_Center;
        QuickActionResource.style.Animations_PopDownMenu_Left = R.style.Animations_PopDownMenu_Left;
        QuickActionResource.style.Animations_PopDownMenu_Right = R.style.Animations_PopDownMenu_Right;
        QuickActionResource.style.Animations_PopUpMenu = R.style.Animations_PopUpMenu;
        QuickActionResource.style.Animations_PopUpMenu_Center = R.style.Animations_PopUpMenu_Center;
        QuickActionResource.style.Animations_PopUpMenu_Left = R.style.Animations_PopUpMenu_Left;
        QuickActionResource.style.Animations_PopUpMenu_Right = R.style.Animations_PopUpMenu_Right;
        
        // Each tab button (plus, logout, spec, message, tool) gets three drawable ids here: the
        // _act variant, the _dis variant and the plain one.
        AppTabControl.R_drawable_btn_action_plus_act=R.drawable.btn_action_plus_act;
        AppTabControl.R_drawable_btn_action_plus_dis=R.drawable.btn_action_plus_dis;
        AppTabControl.R_drawable_btn_action_plus=R.drawable.btn_action_plus;

        AppTabControl.R_drawable_btn_action_logout_act=R.drawable.btn_action_logout_act;
        AppTabControl.R_drawable_btn_action_logout_dis=R.drawable.btn_action_logout_dis;
        AppTabControl.R_drawable_btn_action_logout=R.drawable.btn_action_logout;

        AppTabControl.R_drawable_btn_action_spec_act=R.drawable.btn_action_spec_act;
        AppTabControl.R_drawable_btn_action_spec_dis=R.drawable.btn_action_spec_dis;
        AppTabControl.R_drawable_btn_action_spec=R.drawable.btn_action_spec;

        AppTabControl.R_drawable_btn_action_message_act=R.drawable.btn_action_message_act;
        AppTabControl.R_drawable_btn_action_message_dis=R.drawable.btn_action_message_dis;
        AppTabControl.R_drawable_btn_action_message=R.drawable.btn_action_message;

        AppTabControl.R_drawable_btn_action_tool_act=R.drawable.btn_action_tool_act;
        AppTabControl.R_drawable_btn_action_tool_dis=R.drawable.btn_action_tool_dis;
        AppTabControl.R_drawable_btn_action_tool=R.drawable.btn_action_tool;
        
		// Init
		IConfigurationStorage.ApplicationType AppType=IConfigurationStorage.ApplicationType.MobileVoip;
		// The type defaults to MobileVoip and changes only on a case-insensitive match, so "sipgo"
		// gives SipGo and any other name keeps MobileVoip.
		String AppName=this.getResources().getString(R.string.app_name);
		// The null check keeps equalsIgnoreCase from being called on a missing string.
		if (AppName!=null)
		{
			if (AppName.equalsIgnoreCase("SipGo")) {AppType=IConfigurationStorage.ApplicationType.SipGo;}
			else if (AppName.equalsIgnoreCase("YourDialer")) {AppType=IConfigurationStorage.ApplicationType.YourDialer;}
			else if (AppName.equalsIgnoreCase("SoftDialer")) {AppType=IConfigurationStorage.ApplicationType.SoftDialer;}
		}
		// Init takes its arguments by position, so the order of ids and classes must match the
		// shared method's parameter list, including the two -1 values passed as they stand.
		Init(-1,AppType,
				IConfigurationStorage.Platform.platformAndroid,
				this.getResources().getString(R.string.app_des),
				CallLogLabel,
				MobileVoipActivity.class,
				CallActivity.class,
				R.drawable.sym_action_call,
				R.layout.custom_notification,
				R.drawable.ic_dial_phone_number_green,
				R.id.custom_content_text,
				R.id.custom_content_image,
				R.layout.eventrow,
				R.id.event_when,
				R.id.event_type,
				R.id.event_info,
				R.id.event_row,
				R.menu.menu_numpad_activity,
				-1,
				R.id.menu_exit,
				R.string.app_name,
				R.drawable.icon,
				EntryActivity.class
				);

	}

}
