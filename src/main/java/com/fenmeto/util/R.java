package com.fenmeto.util;

public final class R {
    public static final class anim {
        public static final int alpha_rotate = 2130968576;
        public static final int alpha_scale = 2130968577;
        public static final int alpha_scale_rotate = 2130968578;
        public static final int alpha_scale_translate = 2130968579;
        public static final int alpha_scale_translate_rotate = 2130968580;
        public static final int alpha_translate = 2130968581;
        public static final int alpha_translate_rotate = 2130968582;
        public static final int cycle_7 = 2130968583;
        public static final int fade = 2130968585;
        public static final int hold = 2130968586;
        public static final int hyperspace_in = 2130968587;
        public static final int hyperspace_out = 2130968588;
        public static final int my_alpha_action = 2130968592;
        public static final int my_rotate_action = 2130968593;
        public static final int my_scale_action = 2130968594;
        public static final int my_translate_action = 2130968595;
        public static final int myanimation_simple = 2130968596;
        public static final int myown_design = 2130968597;
        public static final int push_left_in = 2130968600;
        public static final int push_left_out = 2130968601;
        public static final int push_up_in = 2130968602;
        public static final int push_up_out = 2130968603;
        public static final int rotation = 2130968605;
        public static final int scale_rotate = 2130968606;
        public static final int scale_translate = 2130968607;
        public static final int scale_translate_rotate = 2130968608;
        public static final int shake = 2130968609;
        public static final int slide_left = 2130968610;
        public static final int slide_right = 2130968611;
        public static final int slide_top_to_bottom = 2130968612;
        public static final int trans_left_in = 2130968613;
        public static final int trans_left_out = 2130968614;
        public static final int trans_right_in = 2130968615;
        public static final int trans_right_out = 2130968616;
        public static final int translate_rotate = 2130968617;
        public static final int wave_scale = 2130968636;
        public static final int zoom_enter = 2130968637;
        public static final int zoom_exit = 2130968638;
    }

    public static final class drawable {
        public static final int bar_black = 2130837526;
        public static final int btn_back = 2130837537;
        public static final int btn_back_gray = 2130837538;
        public static final int btn_back_style = 2130837539;
        public static final int btn_common = 2130837546;
        public static final int btn_common_gray = 2130837547;
        public static final int btn_common_style = 2130837548;
        public static final int ic_launcher = 2130837680;
    }

    public static final class id {
    	 public static final int frmRow= 2131165349;
    	 public static final int frmIcon =  2131165350;
    	 public static final int imgIcon = 2131165351;
    	 public static final int lblName= 2131165352;
    	 public static final int frmAccessory =  2131165353;
    	 public static final int lblValue= 2131165354;
    	 public static final int txtValue= 2131165356;
    	 public static final int vwValue= 2131165355;
    	 public static final int chkClear= 2131165357;
    	 public static final int chkOption =  2131165358;
    	 public static final int lstEntries= 2131165359;
    	 public static final int lstOptions =  2131165360;
    	 public static final int txtInput= 2131165426;
    	 public static final int txtProgress= 2131165644;
    	 
    	 public static final int videoview	 = 2131165612;  
    	 public static final int pgsLoading	 = 2131165613;
    	 public static final int txtPercent	 = 2131165614;
    	 public static final int txtLoading	 = 2131165615;
    	 public static final int vwProgress	 = 2131165643;
    	 public static final int txtName	 = 2131165592;
    	 public static final int txtSelected	 = 2131165593;
    	 

    }

    public static final class layout {
	   	 public static final int entry= 2130903079;
	   	 public static final int form= 2130903081;
		 public static final int header= 2130903094;
	   	 public static final int input= 2130903098;
	   	 public static final int option= 2130903139;
	   	 public static final int player= 2130903146;
		 public static final int progress= 2130903159;
		 public static final int simple_list_item_3	= 2130903181;		
    }

    public static final class string {
    	public static final int btn_back = 2131034112;
    	public static final int btn_submit = 2131034113;
    	public static final int msg_character = 2131034116;
    	public static final int title_input = 2131034115;
    	public static final int txt_bufferring = 2131034114;
    }
}
