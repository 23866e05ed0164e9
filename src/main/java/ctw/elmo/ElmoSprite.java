/*
 * Drives the Elmo puppet sprite from mouse input, a set of biorhythms and a queue of scripted
 * animations. Each Update call reads the parent applet's mouse and key state, feeds the awareness,
 * tickledness and energy biorhythms, and may start eye-following, a tickle or a cartwheel before
 * and after calling the superclass update. Behaviour is a seven-state machine (idle, greet, get
 * attention, tickle, wait, payoff, button) routed through MuppetStateDispatch. Each Do method
 * handles entry when itsTransitioningIn is set and exit when itsTransitioningOut is set; otherwise
 * it pops the next queued frame and calls NewState when the queue empties or a threshold is
 * crossed. DrawOverlays paints a pupil image over the eyes in the direction that FollowCursor or
 * LookAtRandomPoint chose.
 */
package ctw.elmo;

import ctw.util.CTWAudioClip;
import ctw.util.CTWUtil;
import ctw.util.StateChoice;
import ctw.util.Ticks;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * The per-update work is split between Update, which reacts to input in every state, and the state
 * methods, which MuppetStateDispatch picks by itsState.
 */
public class ElmoSprite extends DirectorSprite
{
	// The tables below give the indices of the animations defined in the
	// puppet script.

	///////////// Animations

	static public final int  assorted = 0;
	/**
	 * The values run consecutively from 0 to 253, and itsAnimInfo is indexed by them to get an
	 * animation's startFrame and endFrame.
	 */
	static public final int  sleep = 1;
	static public final int  sleep_peek = 2;
	static public final int  sleep_open = 3;
	static public final int  UIsleeping = 4;
	static public final int  kneel_stretch = 5;
	static public final int  bnk1 = 6;
	static public final int  bnk2 = 7;
	static public final int  bnk3 = 8;
	static public final int  bnk4 = 9;

	static public final int  Uwakeup_kneel = 10;
	static public final int  UIkneeling1 = 11;
	static public final int  UIkneeling2 = 12;
	static public final int  UIkneeling3 = 13;
	/**
	 * eye1 through eye12 are the marker animations CalcEyeOverlayMarkerName chooses from, and the
	 * start frame of eye1 also serves as the neutral eye that DrawOverlays aligns the pupil
	 * against.
	 */
	static public final int  eye1 = 14;
	static public final int  eye3 = 15;
	static public final int  eye4 = 16;
	static public final int  eye6 = 17;
	static public final int  eye8 = 18;
	static public final int  eye9 = 19;
	static public final int  eye10 = 20;
	static public final int  eye12 = 21;
	/**
	 * DrawOverlays reads every frame of this animation to learn which cast members are Elmo's
	 * eyes.
	 */
	static public final int  eye_alignment = 22;
	static public final int  look1 = 23;
	static public final int  look3 = 24;

	static public final int  look5 = 25;
	static public final int  look6 = 26;
	static public final int  look7 = 27;
	static public final int  look9 = 28;
	static public final int  look11 = 29;
	static public final int  look12 = 30;
	static public final int  _T_kneel_to_stand = 31;
	static public final int  _T_kneel_to_sleep = 32;
	static public final int  _T_clasp_to_fold = 33;
	static public final int  _T_fold_to_clasp = 34;

	static public final int  stand_clasped = 35;
	static public final int  stand_clasped_2 = 36;
	static public final int  clasp_pose = 37;
	static public final int  mini_dance = 38;
	static public final int  stand_fold_1 = 39;
	static public final int  stand_fold_med = 40;
	static public final int  eye_roll = 41;
	static public final int  eye_roll2 = 42;
	static public final int  leanside = 43;
	static public final int  tickle_elmo = 44;

	static public final int  DSstand1 = 45;
	static public final int  DSstand2 = 46;
	static public final int  DSstand3 = 47;
	static public final int  DSstand4 = 48;
	static public final int  DLstand1 = 49;
	static public final int  DLstand2 = 50;
	static public final int  DLstand3 = 51;
	static public final int  DLstand4 = 52;
	static public final int  UAlow1 = 53;
	static public final int  UAlow2 = 54;

	static public final int  UAmed1 = 55;
	static public final int  UAmed2 = 56;
	static public final int  UAmed3 = 57;
	static public final int  stand_clasp = 58;
	static public final int  stand_clasp_med = 59;
	static public final int  stand_clasp_short = 60;
	static public final int  stand_clasp_short2 = 61;
	static public final int  stand_clasp_short3 = 62;
	static public final int  helloq = 63;
	static public final int  hi = 64;

	static public final int  elmo_loves_you = 65;
	static public final int  elmo_loves_you2 = 66;
	static public final int  elmo_is_friend = 67;
	static public final int  are_you_elmo_s = 68;
	static public final int  clasp_eyesdn = 69;
	static public final int  UG1 = 70;
	static public final int  UG2 = 71;
	static public final int  UG3 = 72;
	static public final int  UG4 = 73;
	static public final int  UG5 = 74;

	static public final int  UG6 = 75;
	static public final int  UG7 = 76;
	static public final int  _T_gesture_to_fold = 77;
	static public final int  _T_gesture_to_clasp = 78;
	static public final int  talkc = 79;
	static public final int  talkf = 80;
	static public final int  talkg = 81;
	static public final int  talk_to_kneel = 82;
	/**
	 * Despite its name, this is an animation index like its neighbours, not a total.
	 */
	static public final int  count = 83;
	static public final int  _T_stand_to_sittick = 84;

	static public final int  dup_sittick_to_stand = 85;
	static public final int  sittick1 = 86;
	static public final int  sittick2 = 87;
	static public final int  sittick3 = 88;
	static public final int  sittickenough = 89;
	static public final int  sittick_nomore = 90;
	static public final int  _T_sittick_to_sitsat = 91;
	static public final int  _T_sittick_to_stand = 92;
	static public final int  _T_sitsat_to_stand = 93;
	static public final int  _T_sitsat_to_kneel = 94;

	static public final int  _T_sittic_to_kneel = 95;
	static public final int  slip1 = 96;
	static public final int  eyes_sit1 = 97;
	static public final int  eyes_sit2 = 98;
	static public final int  eyes_sit3 = 99;
	static public final int  UPlow1 = 100;
	static public final int  UPlow2 = 101;
	static public final int  UPlow3 = 102;
	static public final int  UPlow4 = 103;
	static public final int  dup_sitsat_to_stand = 104;

	static public final int  exhale1 = 105;
	static public final int  exhale2 = 106;
	static public final int  exhale_hold_breath = 107;
	static public final int  giggle = 108;
	static public final int  giggle_short = 109;
	static public final int  shiver = 110;
	static public final int  tickle1a = 111;
	static public final int  tickle1b = 112;
	static public final int  tickle1c = 113;
	static public final int  tickle2a = 114;

	static public final int  tickle2b = 115;
	static public final int  tickle2c = 116;
	static public final int  tickle2d = 117;
	static public final int  tickle3a = 118;
	static public final int  tickle3b = 119;
	static public final int  tickle3c = 120;
	static public final int  tickle_nose1 = 121;
	static public final int  tickle_nose2 = 122;
	static public final int  time_to_stretch = 123;
	static public final int  stretch = 124;

	static public final int  toetouch = 125;
	static public final int  toetouchcount = 126;
	static public final int  toetouchcount2 = 127;
	static public final int  UPstretching1 = 128;
	static public final int  UPstretching2 = 129;
	static public final int  bigsigh = 130;
	static public final int  somersault = 131;
	static public final int  _T_sitsat_to_clasp = 132;
	static public final int  cartwheel1 = 133;
	static public final int  cartwheel2 = 134;

	static public final int  r_cartwheel = 135;
	static public final int  cartwheel_w_td = 136;
	static public final int  walk = 137;
	static public final int  moonwalk = 138;
	static public final int  spazz = 139;
	static public final int  spazz_muzak = 140;
	static public final int  hiwave = 141;
	static public final int  hiwave_right = 142;
	static public final int  hellosesame = 143;
	static public final int  elmoissohappy = 144;

	static public final int  wow = 145;
	static public final int  please_tick = 146;
	static public final int  please_tick2 = 147;
	static public final int  elmoisticklish = 148;
	static public final int  elmoisticklish_clasp = 149;
	static public final int  UPhighflip = 150;
	static public final int  UPhighcart = 151;
	static public final int  UPhighcart2 = 152;
	static public final int  UPmoonwalk = 153;
	static public final int  UPhighspazz1 = 154;

	static public final int  UPhighspazz2 = 155;
	static public final int  UPhighconfetti = 156;
	static public final int  UAplead1 = 157;
	static public final int  UAplead2 = 158;
	static public final int  UAplead3 = 159;
	static public final int  UAplead4 = 160;
	static public final int  goofyface1 = 161;
	static public final int  goofyface2 = 162;
	static public final int  goofyface_right = 163;
	static public final int  _T_stand_to_face = 164;

	static public final int  face_to_oscar = 165;
	static public final int  _T_oscar_to_stand = 166;
	static public final int  oscar_giggle = 167;
	static public final int  oscar = 168;
	static public final int  face_watch_this = 169;
	static public final int  what_was_that = 170;
	static public final int  UPfaceoscar = 171;
	static public final int  _T_getbook = 172;
	static public final int  eye_scan_2d_R = 173;
	static public final int  eye_scan_2d_L = 174;

	static public final int  eye_L = 175;
	static public final int  _T_readshift = 176;
	static public final int  _T_readshift_to_2d = 177;
	static public final int  read_sigh = 178;
	static public final int  read_scan_L_sl = 179;
	static public final int  read_scan_R_sl = 180;
	static public final int  read_scan_L_fs = 181;
	static public final int  read_scan_R_fs = 182;
	static public final int  eye_L_1dn = 183;
	static public final int  eye_R_1dn = 184;

	static public final int  turn_page_B = 185;
	static public final int  turn_page_F = 186;
	static public final int  turn_2page_B = 187;
	static public final int  turn_pg_scared = 188;
	static public final int  _T_read1up1d_to_kneel = 189;
	static public final int  read_startl = 190;
	static public final int  read_bigstartle = 191;
	static public final int  pad_read = 192;
	static public final int  UIread1 = 193;
	static public final int  UIread2 = 194;

	static public final int  UIread3 = 195;
	static public final int  _T_kneel_to_dd = 196;
	static public final int  _T_dd_to_kneel = 197;
	static public final int  daydream1 = 198;
	static public final int  daydream2 = 199;
	static public final int  daydream3 = 200;
	static public final int  daydream4 = 201;
	static public final int  UIdd1 = 202;
	static public final int  UIdd2 = 203;
	static public final int  UIdd3 = 204;

	static public final int  ddyawn = 205;
	static public final int  dd_startle_big = 206;
	static public final int  dd_startle_sm_to_kneel = 207;
	static public final int  _T_kneel_to_draw = 208;
	static public final int  draw1 = 209;
	static public final int  draw2 = 210;
	static public final int  draw3 = 211;
	static public final int  UIdraw1 = 212;
	static public final int  UIdraw2 = 213;
	static public final int  UIdraw3 = 214;

	static public final int  _T_kneel_to_phone = 215;
	static public final int  hello = 216;
	static public final int  hello_to_user = 217;
	static public final int  phone_looksht = 218;
	static public final int  phone_lookmed = 219;
	static public final int  phone_looklong = 220;
	static public final int  phone_hi = 221;
	static public final int  phone_okay = 222;
	static public final int  phone_oh = 223;
	static public final int  phone_wow = 224;

	static public final int  phone_goodbye = 225;
	static public final int  _T_phone_lookup_to_kneel = 226;
	static public final int  UVphonecall1 = 227;
	static public final int  UVphonecall2 = 228;
	static public final int  UVphonecall3 = 229;
	static public final int  UVphonecall4 = 230;
	static public final int  UVphonecall5 = 231;
	static public final int  UVphonecall6 = 232;
	static public final int  UVphonecall7 = 233;
	static public final int  phone_talk_1 = 234;

	static public final int  phone_talk_2 = 235;
	static public final int  phone_talk_3 = 236;
	static public final int  _T_phone_to_kneel = 237;
	static public final int  phone_startle = 238;
	static public final int  UIphone1 = 239;
	static public final int  UIphone2 = 240;
	static public final int  UIphone3 = 241;
	static public final int  foot_tick_both = 242;
	static public final int  foot_tick_l = 243;
	static public final int  foot_tick_r = 244;

	static public final int  _swing = 245;
	static public final int  __T_clasp_to_back = 246;
	static public final int  __T_back_to_clasp = 247;
	static public final int  _New_Marker = 248;
	static public final int  scratch = 249;
	static public final int  nose_tickle1 = 250;
	static public final int  nose_tickle2 = 251;
	static public final int  copyright = 252;
	static public final int  confetti = 253;




	///////////// Neutrals

	static public final int  NEUTRAL_draw = 11;
	/**
	 * These values are compared with GetLastPushedNeutralIndex(); they reach 438, past the last
	 * animation index of 253, so they are a separate numbering from the animation constants.
	 */
	static public final int  NEUTRAL_oscar = 14;
	static public final int  NEUTRAL_stand_clasped = 15;
	static public final int  NEUTRAL_stand_folded = 16;
	static public final int  NEUTRAL_kneel = 17;
	static public final int  NEUTRAL_sleep = 18;
	static public final int  NEUTRAL_gesture_talk = 19;
	static public final int  NEUTRAL_face = 20;
	static public final int  NEUTRAL_sittick = 23;
	static public final int  NEUTRAL_sit_satisfied = 24;
	static public final int  NEUTRAL____holdFrame1_3 = 25;
	static public final int  NEUTRAL_read_2down = 26;
	static public final int  NEUTRAL_read_1up1down = 27;
	static public final int  NEUTRAL_burt = 28;
	static public final int  NEUTRAL_daydream = 32;
	static public final int  NEUTRAL_phone = 205;
	static public final int  NEUTRAL_Back = 284;
	static public final int  NEUTRAL_swing = 329;
	static public final int  NEUTRAL_phone_look_up = 438;


	// these are the states Elmo goes through
	private static final int STATE_idle = 0;
	/**
	 * States are numbered consecutively from 0, and MuppetStateDispatch has one case for each of
	 * them.
	 */
	private static final int STATE_greet = STATE_idle+1;
	private static final int STATE_getAttention = STATE_greet+1;
	private static final int STATE_tickle = STATE_getAttention+1;
	private static final int STATE_wait = STATE_tickle+1;
	private static final int STATE_payoff = STATE_wait+1;
	private static final int STATE_button = STATE_payoff+1;
	// add new states above this line and increment this value:
	private static final int STATE_numStates = STATE_button+1;

	// Behaviors
	CenteringBiorhythm itsTickledness = new CenteringBiorhythm("Tickledness", 0, 20, 7);
	/**
	 * Awareness is raised by mouse activity in Update and compared against 30 in DoIdle and 20 in
	 * DoGetAttention; tickledness grows with each accepted tickle, and above 80 it sends DoTickle
	 * to the payoff.
	 */
	CenteringBiorhythm itsUserAwareness = new CenteringBiorhythm("User Awareness", 20, 0, 5);
	/**
	 * Created in the constructor with a random starting value from 0 to 99, and read by Update to
	 * lengthen the pause between cursor follows when energy is low.
	 */
	PeriodicBiorhythm itsEnergy;

	// Debugging
	Frame itsStatusWindow;
	int itsFrameCount;

	// Tickling
	Point itsTickleCoordinates;
	/**
	 * Number of updates the eyes still track the cursor; FollowCursor(false) runs when it reaches
	 * 0.
	 */
	private int itsNumFollowCursorFrames;
	/**
	 * Countdown in updates before a score above 100 may start another cursor follow; it bottoms
	 * out at -1.
	 */
	private int itsNextFollowCursor;
	/**
	 * While positive, a random gaze set by LookAtRandomPoint is in progress, and Update will not
	 * start a cursor follow over it.
	 */
	private int itsLookAtRandomPointFrames;
	/**
	 * Set each update from CheckActivityButtonPressed; a value of 0 or more sends Elmo to the
	 * button state, and StartState_Button sets it back to -1 once consumed.
	 */
	protected int itsActivityButtonPressed;
	/**
	 * Starts at -3, which matches no pressed button value (those are 0 or more), so the first
	 * button press is never mistaken for a repeat.
	 */
	protected int itsPrevActivityButtonPressed = -3;
	public int itsNumPayoffs;						// keep track of how many payoffs the user has tickled out of Elmo
	boolean itsUserBeenGreeted = false;
	/**
	 * StartGreet decrements this, and StartGetAttention redirects to greeting only while it is 0
	 * or more.
	 */
	int itsNumGreetUserTries = 4;
	/**
	 * A countdown started once a greeting has lasted 4 seconds; when it runs out,
	 * StartGetAttention greets the user again.
	 */
	Ticks itsTimeSinceUserGreeted;
	/**
	 * Decremented every update and set to 25 when a cartwheel starts; a new cartwheel needs it
	 * below 0.
	 */
	private long itsCartwheelAttempt = 0;

	// bounding box of elmo that slightly pads the real one
	final int margin = 24;

	// an array of cast members in Elmo's body that are okay
	// to replace with eye overlays, so's Elmo can roll his
	// eyes around under the appropriate circumstances
	private int[] itsEyeOverlayableCastMember;
	/**
	 * Animation index of the eye marker to draw, or -1 for none; DrawOverlays draws only when it
	 * is above 0.
	 */
	private int itsEyeOverlayMarkerName;

	// stand and kneel padding animations, played to keep Elmo moving
	// while he has nothing pressing to do for the user
	static final int[] theirStandPadding1 = {
		stand_clasp,
		stand_clasp_med,
		clasp_pose,
		stand_clasp_short,
		stand_clasp_short2,
		stand_clasp_short3,
	};
	/**
	 * Folded-arm padding, chosen by PushStandPadding about 40 percent of the time.
	 */
	static final int[] theirStandPadding2 = {
		stand_fold_1,
		stand_fold_med,
		eye_roll,
		eye_roll2,
	};
	/**
	 * Remaining stand padding, chosen about 20 percent of the time.
	 */
	static final int[] theirStandPadding3 = {
		scratch,
		leanside,
		mini_dance,
	};
	/**
	 * Chosen uniformly by PushKneelPadding.
	 */
	static final int[] theirKneelPadding = {
		UIkneeling1,
		UIkneeling2,
		UIkneeling3,
	};

	/**
	 * Shared by GetUniqueSillySoundName, which stores file numbers from 1 up, and
	 * StartState_Button, which stores built-in sound numbers 428 to 431, so each picker avoids
	 * repeating whatever number either one stored last.
	 */
	int itsPrevSillySound = -1;
	/**
	 * itsNewSillySound is the clip being loaded for the next random button press; once it is
	 * loaded it moves to itsSillySound and plays.
	 */
	private CTWAudioClip itsSillySound;
	private CTWAudioClip itsNewSillySound;
	/**
	 * Not final, so it keeps Java's default value of 0, and StartIdle must use the literal 0 as
	 * its case label because a non-constant field can't be one.
	 */
	private int Sleeping;
	private final int Daydreaming = 1;
	private final int Drawing = 2;
	private final int Reading = 3;
	private final int Phone = 4;
	/**
	 * The five idle activities are numbered 0 to 4, and the three surprise tables in
	 * DealWithSurprise are indexed by the same numbers.
	 */
	private final int numIdleActivities = 5;

	/**
	 * Its null test in StartIdle marks the first idle start, when the initial activity is drawn at
	 * random.
	 */
	private int[] itsIdlePreloadOrder;
	/**
	 * One of Sleeping, Daydreaming, Drawing, Reading or Phone, so it stays within 0 to 4 for the
	 * surprise tables.
	 */
	int itsCurIdleActivity;
	Ticks itsIdleTime;
	Ticks itsStateDuration;
	/**
	 * Set by EndIdle; once true, StartIdle falls back to daydreaming or sleeping instead of
	 * keeping the current activity.
	 */
	boolean itsBeenHere = false;
	boolean itsNeedToGreetUser = false;
	/**
	 * The state DoWait enters when its queued animations end; callers set it before
	 * NewState(STATE_wait), and DoWait sets it back to -1.
	 */
	int itsPostWaitState = -1;

	/**
	 * Timer for the current greeting, attention or payoff animation; StartGreet and
	 * StartGetAttention set it to null to restart it.
	 */
	private Ticks itsDuration;
	private int itsCurGreeting;
	/**
	 * Set once a greeting that maps to UG3 or UG4 has played, after which StartGreet skips those
	 * two.
	 */
	private boolean itsSaidHelloSesameStFriends = false;
	private int[] itsGreetAnim = {
			UG1,
			UG2,
			UG3,
			UG4,
			UG5,
			UG6,
			UG7,

 };
	/**
	 * Only its null test and its first entry are used, to set the starting greeting on the first
	 * call.
	 */
	private int[] itsGreetPreloadOrder;
	/**
	 * Shared by StartGetAttention, StartTickle and StartPayoff; whichever runs first clears any
	 * pending mouse click and sets it to false.
	 */
	private boolean itsFirstTime = true;
	private int itsCurGetAttentionActivity;
	private int[] itsGetAttentionPreloadOrder;
	private final int[] itsGetAttentionAnim = {
			UAlow1,
			UAlow2,
			UAmed1,
			UAmed2,
			UAmed3,
			UAplead1,
			UAplead2,
			UAplead3,
			UAplead4,
	};
	/**
	 * StartPayoff indexes this, and DoPayoff treats indices 0 to 3 (UPlow3 through UPhighcart) as
	 * the payoffs that may be followed by kneel_stretch.
	 */
	private final int[] itsPayoffAnim = {
			UPlow3,
			UPlow4,
			UPhighflip,    // front flip
			UPhighcart,
			UPhighspazz1,
			UPhighspazz2,
			UPfaceoscar,
			confetti,
	};
	/**
	 * True once DoTickle has queued a padding round after a tickle; a click on Elmo during it
	 * tickles again, and its end without one leads to get-attention.
	 */
	private boolean itsPlayingPadding = false;
	/**
	 * Counts recent foot and nose tickles; StartTickle refuses some once it passes a random limit,
	 * and accepted tickles lower it 70 percent of the time, never below 0.
	 */
	private int itsBadTickleCount;
	private int itsCurPayoffActivity;
	private int[] itsPayoffPreloadOrder;

	/**
	 * Loads the puppet script, starts in idle, and places the sprite at a random x and fixed y.
	 */
	public ElmoSprite(MuppetEngine g) throws IOException
	{
		super("assets/ElmoScript.txt", g);

		CTWUtil.assert_(true);

		// The energy starts at a random value from 0 to 99, so each Elmo's low-energy phases begin
		// at a different point.
		itsEnergy = new PeriodicBiorhythm("Energy", (int)(Math.random() * 100.), 5);
		itsActivityButtonPressed = -1;

		// NewState is not used here, so both dispatch calls below run the idle handler directly.
		itsState = STATE_idle;

		// Sound preloading is optional and depends on a flag in the parent engine.
		if (itsParentApplet.itsPreloadSounds)
		{
			StartPreloadingSounds();
		}

		// Simulates entering idle by hand: with only itsTransitioningIn set, DoIdle runs StartIdle
		// to queue the first idle animation.
		itsTransitioningOut = false;
		itsTransitioningIn = true;

		MuppetStateDispatch(itsState);

		itsTransitioningIn = false;

		// A second dispatch with both flags clear runs a normal DoIdle step, which pops the first
		// queued frame.
		MuppetStateDispatch(itsState);

		// initially place Elmo at a random horizontal position
		CTWUtil.assert_(itsNewSpriteBounds != null);
		CTWUtil.assert_(itsSpriteBounds != null);
		// Horizontal placement keeps a 100-pixel gap from both edges; with a window 640 wide and a
		// sprite 100 wide, x falls in the range Random(100, 440) gives. The width is whatever the
		// dispatch above left in itsNewSpriteBounds.
		itsNewSpriteBounds.x = CTWUtil.Random(100, MuppetEngine.theirBounds.width - itsNewSpriteBounds.width - 100);
		itsNewSpriteBounds.y = 120;
		// Copies the chosen position into itsSpriteBounds so the drawn bounds and the new bounds
		// start out equal.
		itsSpriteBounds.reshape(
				itsNewSpriteBounds.x,
				itsNewSpriteBounds.y,
				itsNewSpriteBounds.width,
				itsNewSpriteBounds.height);
	}

	/**
	 * This and the next five methods forward to itsParentApplet, so the state methods can read and
	 * clear the shared mouse state by short names.
	 */
	public boolean IsMouseMoving()
	{
		return itsParentApplet.IsMouseMoving();
	}

	public boolean IsMousePressed()
	{
		return itsParentApplet.IsMousePressed();
	}

	public Point GetMouseLocation()
	{
		return itsParentApplet.GetMouseLocation();
	}

	public boolean HasMouseBeenPressed()
	{
		return itsParentApplet.HasMouseBeenPressed();
	}

	public void ClearMouseBeenPressed()
	{
		itsParentApplet.ClearMouseBeenPressed();
	}

	public Point MouseBeenPressedLoc()
	{
		return itsParentApplet.MouseBeenPressedLoc();
	}

	/**
	 * Each call first updates the biorhythms from mouse activity, handles activity buttons and
	 * scores the cursor for eye-following, then runs the superclass update, and afterwards counts
	 * down gaze timers and checks for tickles, edge nudges and cartwheels.
	 */
	public void Update()
	{
		// update the biorhythms
		itsUserAwareness.Update();
		itsTickledness.Update();
		itsEnergy.Update();

		// user mouse
		if (itsParentApplet.IsMouseMoving())
		{
			// Moving the mouse adds 0.6 per update and holding the button adds 5, so a press
			// counts for as much as about eight updates of movement.
			itsUserAwareness.Increment(0.6);
		}
		if (itsParentApplet.IsMousePressed())
		{
			itsUserAwareness.Increment(5);
		}

		// if the user is both
		// moving the mouse and holding down the mouse button, Elmo gets very interested
		if (itsParentApplet.IsMousePressed()
				&&  itsParentApplet.IsMouseMoving()
				&&  itsUserAwareness.GetVal() < 30)
		{
			// Pressing and dragging together lifts awareness to 30 at once, level with the
			// threshold DoIdle compares against.
			itsUserAwareness.SetVal(30);
		}

		// check whether an activity button has been pressed
		itsActivityButtonPressed = CheckActivityButtonPressed();
		// Reset clears the animation queue so the button's animations start right away, in
		// whatever state Elmo was in.
		if (itsActivityButtonPressed >= 0)
		{
			Reset();
			NewState(STATE_button);
		}

		// Stops at -1, which is the value the follow check below treats as ready.
		if (itsNextFollowCursor >= 0)
			itsNextFollowCursor--;

		// score how busy the user is near Elmo; a high enough score
		// makes Elmo's eyes follow the cursor for a few frames
		int total = 0;

		// if the user clicked the mouse, add points for every change
		// in the recent mouse button history, recent changes counting more
		if (itsParentApplet.HasMouseBeenPressed())
		{
			// Each change between neighbouring entries of the button history adds 300/x, so a
			// change between entries 1 and 2 adds 150, between 2 and 3 adds 100 and between 3 and
			// 4 adds 75. The fixed 101 alone passes the 100 threshold, so any click starts a
			// follow once the countdown has expired.
			int val = 300;
			for (int x = 2; x < MuppetEngine.cMouseHistorySize; x++)
			{
				if (itsParentApplet.itsPrevMousePressed[x] != itsParentApplet.itsPrevMousePressed[x-1])
					total += val / x;
			}

			// a click always earns a bonus
			total += 101;
		}

		// here's nearness -- the cursor counts within 400 pixels of the eyes
		int nearness = 400 - GetCursorDistanceFromEyes();
		if (nearness < 0) nearness = 0;
		// Integer arithmetic runs left to right: with the cursor 100 pixels from the eyes,
		// nearness is 300, halved to 150, and with a GetMaxMouseMove of 100 this adds 150 * 100 /
		// 100 = 150. A still cursor (max move 0) adds nothing however close it is.
		total += nearness / 2 * itsParentApplet.GetMaxMouseMove() / 100;

		// if the score is high enough and Elmo isn't looking somewhere else,
		// make him follow the cursor
		if ((total > 100 && itsNextFollowCursor < 0) || total > 200)
		{
			// A score above 200 overrides the countdown, but a random gaze still in progress is
			// never interrupted.
			if (itsLookAtRandomPointFrames <= 0)
			{
				// The follow lasts 4 to 14 updates, the range CTWUtil.Random is given.
				itsNumFollowCursorFrames = CTWUtil.Random(4, 14);
				// Low energy lengthens the pause: energy 60 gives (100 - 60) / 5 = 8, plus a
				// random 10 to 30.
				itsNextFollowCursor = 
					// wait a while before following the cursor again
					(100 - itsEnergy.GetVal()) / 5 + CTWUtil.Random(10, 30);
			}
		}

		// The follow frames set above are applied and counted down below in this same update.
		super.Update();

		if (itsNumFollowCursorFrames > 0)
		{
			itsNumFollowCursorFrames--;
			// The angle is recomputed every update, so the eyes track a moving cursor, and the
			// last frame clears the marker.
			FollowCursor(true);
			if (itsNumFollowCursorFrames == 0)
				FollowCursor(false);
		}

		if (itsLookAtRandomPointFrames > 0)
		{
			// When the random gaze ends, the marker is cleared so the eyes return to the
			// animation's own.
			itsLookAtRandomPointFrames--;
			if (itsLookAtRandomPointFrames <= 0)
				FollowCursor(false);
		}

		// tickle logic:  the user can click on elmo almost-anywhere whenever he really feels like it
		// and Elmo will shiver with glee at this attention.
		if (itsState != STATE_tickle && itsParentApplet.HasMouseBeenPressed() == true)
		{
			// The click is used up here in every state but tickle, where DoTickle handles clicks
			// itself; a click off Elmo or during payoff is dropped.
			itsParentApplet.ClearMouseBeenPressed();
			if (MousePressedOnElmo(itsParentApplet.MouseBeenPressedLoc())
					&& itsState != STATE_payoff)
			{
				// A floor of 50 is above both awareness thresholds the state methods test (30 and
				// 20), so a tickle won't be followed by a drop back to idle.
				itsUserAwareness.SetMin(50);
				Reset();
				itsTickleCoordinates = itsParentApplet.MouseBeenPressedLoc();
				NewState(STATE_tickle);
				// Returning skips the edge nudge and cartwheel checks for this update, so a
				// cartwheel can't cut off the tickle just started.
				return;
			}
		}

		// if Elmo is sitting for tickles near either the top or bottom of the window,
		// now and then nudge him back toward the inside
		if (itsNewSpriteBounds.y < 20 ||
				itsNewSpriteBounds.y + itsNewSpriteBounds.height > MuppetEngine.theirBounds.height - 20)
		{
			// Sitting tickle animations don't move Elmo, so near the top or bottom edge he would
			// stay there without this nudge.
			int anim = GetCurAnim();

			if (anim == sittick1
					|| anim == sittick2
					|| anim == sittick3
					|| anim == sittickenough
					|| anim == sittick_nomore)
			{
				CTWUtil.assert_(true);
				// With a 50 percent chance per update, y moves one pixel back toward the inside,
				// so a sprite 5 pixels past the edge needs about 10 updates on average.
				if ((int)(Math.random() * 100.) < 50)
				{
					if (itsNewSpriteBounds.y < 20)
						itsNewSpriteBounds.y++;
					else
						itsNewSpriteBounds.y--;
				}
			}
		}

		// near the left or right edge of the screen (or on the 'r' and 'l' keys)
		// Elmo cartwheels away, at most once every 25 updates
		itsCartwheelAttempt--;

		// Payoffs are never cut short by an edge cartwheel.
		if (itsState != STATE_payoff)
		{

			// Within 10 pixels of the left edge, or on the 'r' key, cartwheel1 is queued.
			if (itsNewSpriteBounds.x < 10
					|| itsParentApplet.GetKeyPressed() == 'r')
			{
				// a cartwheel already playing is not restarted
				if (GetCurAnim() != cartwheel1
						&& itsCartwheelAttempt < 0)
				{
					// Set to 25 here, the countdown is decremented at the start of each update and
					// is below zero again only on the 26th update after this one. It also stops
					// the right-edge check below from firing in the same update.
					itsCartwheelAttempt = 25;
					Reset();
					PushAnim(cartwheel1);
				}
			}
			// The same check for the right edge, which queues r_cartwheel, or the 'l' key.
			if (itsNewSpriteBounds.x + itsNewSpriteBounds.width > MuppetEngine.theirBounds.width - 10
					|| itsParentApplet.GetKeyPressed() == 'l')
			{
				if (GetCurAnim() != r_cartwheel
						&& itsCartwheelAttempt < 0)
				{
					itsCartwheelAttempt = 25;
					Reset();
					PushAnim(r_cartwheel);
				}
			}
		}
	}

	/**
	 * Hit test against the sprite's bounds grown by margin on every side: a sprite at (50, 120)
	 * sized 100 by 200 accepts points in the box at (26, 96) sized 148 by 248.
	 */
	boolean MousePressedOnElmo(Point p)
	{
		Rectangle r = new Rectangle(itsSpriteBounds.x, itsSpriteBounds.y, itsSpriteBounds.width, itsSpriteBounds.height);
		r.x -= margin;
		r.y -= margin;
		r.width += margin * 2;
		r.height += margin * 2;

		// Rectangle.inside is the older AWT name for contains.
		return r.inside(p.x, p.y);
	}


	/**
	 * Picks a uniformly random angle from -pi to pi and holds it for the frame count
	 * CTWUtil.Random(50, 50) returns; Update counts that down, and while it is positive Update
	 * starts no cursor follow.
	 */
	boolean LookAtRandomPoint()
	{
		double angle = (-Math.PI + ((2 * Math.PI) * Math.random()));
		itsLookAtRandomPointFrames = CTWUtil.Random(50, 50);
		return CalcEyeOverlayMarkerName(angle);
	}

	/**
	 * Turning off sets the marker to -1, which DrawOverlays treats as no overlay; turning on maps
	 * the direction from the eyes to the cursor onto one of the eight eye markers.
	 */
	private boolean FollowCursor(boolean on)
	{
		if (!on)
		{
			itsEyeOverlayMarkerName = -1;
			return true;
		}

		// calculate eye location..

		Point p1, p2;
		double angle;

		// The eye point is the sprite's horizontal centre, 18 pixels below its top.
		p1 = new Point( itsSpriteBounds.x + (itsSpriteBounds.width / 2),
				itsSpriteBounds.y + 18);
		p2 = itsParentApplet.GetMouseLocation();

		// The y difference is taken eyes minus cursor because screen y grows downward, so a cursor
		// straight above the eyes gives pi/2 and one straight to the right gives 0, as in ordinary
		// math angles.
		angle = Math.atan2(((double)p1.y) - ((double)p2.y), -( ((double)p1.x) - ((double)p2.x)));

		return CalcEyeOverlayMarkerName(angle);

	}

	/**
	 * Splits the circle into eight 45-degree sectors centred on clock positions. For example, 0.5
	 * rad lies between pi/8 (0.39) and 3pi/8 (1.18) and maps to eye1, meaning one o'clock. A value
	 * on a boundary goes to the first branch that matches. Returns true in every case.
	 */
	private boolean CalcEyeOverlayMarkerName(double angle)
	{
		// now that we have the angle, get the compass direction
		if (angle <= (Math.PI / 8) && angle >= (-Math.PI / 8))
		{
			// 3 o'clock
			itsEyeOverlayMarkerName = eye3;
		}
		else if (angle >= (Math.PI / 8) && angle <= (Math.PI / 8 * 3))
		{
			itsEyeOverlayMarkerName = eye1;
		}
		else if (angle >= (Math.PI / 8 * 3) && angle <= (Math.PI / 8 * 5))
		{
			itsEyeOverlayMarkerName = eye12;
		}
		else if (angle >= (Math.PI / 8 * 5) && angle <= (Math.PI / 8 * 7))
		{
			itsEyeOverlayMarkerName = eye10;
		}
		else if (angle >= (Math.PI / 8 * 7) || angle < -(Math.PI / 8 * 7))
		{
			// This sector wraps across plus and minus pi, so it needs an or of two tests rather
			// than a range.
			itsEyeOverlayMarkerName = eye9;
		}
		else if (angle >= -(Math.PI / 8 * 7) && angle <= -(Math.PI / 8 * 5))
		{
			itsEyeOverlayMarkerName = eye8;
		}
		else if (angle >= -(Math.PI / 8 * 5) && angle <= -(Math.PI / 8 * 3))
		{
			itsEyeOverlayMarkerName = eye6;
		}
		else if (angle >= -(Math.PI / 8 * 3) && angle <= -(Math.PI / 8))
		{
			itsEyeOverlayMarkerName = eye4;
		}
		else
			itsEyeOverlayMarkerName = -1;

		return true;
	}

	/**
	 * For the frame index time, finds a channel whose cast member is one of Elmo's eye images. It
	 * then draws the topmost cast member of the chosen marker animation's first frame, shifted so
	 * the marker's pupil lands where the neutral eye's pupil would. Synchronized on the sprite, so
	 * it never interleaves with other synchronized methods of this object.
	 */
	public synchronized void DrawOverlays(Graphics g, int time)
	{
		// if Elmo is looking in a particular direction, draw the eyes
		// that compliment that direction
		int channel, overlayIndex = 0, channelElmo, channelOverlay, channelMarker;
		int pupilChannel = 0, markerChannel = 0, overlayChannel = 0;

		// Marker values are animation indices from eye1 to eye12, all above 0, while -1 means no
		// overlay.
		if (itsEyeOverlayMarkerName > 0)
		{
			// the topmost cast member on the marker frame is the eye image to draw

			int markerCast = -1;
			// Scans from the highest channel down, so the first non-zero entry is the topmost
			// image on the marker frame.
			for (channel = itsNumChannels - 1; channel >= 0; channel--)
			{
				markerCast = itsCastMember[itsAnimInfo[itsEyeOverlayMarkerName].startFrame][channel];
				if (markerCast != 0)
					break;
			}

			CTWUtil.assert_(markerCast > 0);

			// find the cast members of Elmo's eyes on the eye alignment frames
			if (itsEyeOverlayableCastMember == null)
			{
				// Built once, on first use, with one entry per frame of eye_alignment. An entry
				// stays 0 when its frame has no bitmap cast member.
				int length = itsAnimInfo[eye_alignment].endFrame - itsAnimInfo[eye_alignment].startFrame + 1;

				// Entries are left at 0 for frames without a bitmap; the table is then reused on
				// every later draw.
				itsEyeOverlayableCastMember = new int[length];
				for (int x = 0; x < length; x++)
				{
					for (channelElmo = 0; channelElmo < itsCastMember[itsAnimInfo[eye_alignment].startFrame+x].length; channelElmo++)
					{
						int curCast = itsCastMember[itsAnimInfo[eye_alignment].startFrame+x][channelElmo];
						if (itsCastType[curCast] == CAST_bitmap)
						{
							// the first bitmap cast member is taken as the eyes
							itsEyeOverlayableCastMember[x] = curCast;
							break;
						}
					}
				}
			}

			// Stops at the first channel of the current frame whose cast member appears in the eye
			// table, and overlayIndex then names the matching eye_alignment frame.
			for (channelElmo = 0; channelElmo < itsCastMember[time].length; channelElmo++)
			{
				for (overlayIndex = 0; overlayIndex < itsEyeOverlayableCastMember.length; overlayIndex++)
				{
					if (itsCastMember[time][channelElmo] == itsEyeOverlayableCastMember[overlayIndex])
						break;
				}

				if (overlayIndex < itsEyeOverlayableCastMember.length)
					break;
			}

			// if Elmo doesn't have any castmember on this frame that can be overlayed with the eyes, don't overlay any

			if (channelElmo < itsCastMember[time].length)
			{
				// The loops above leave overlayIndex inside the table whenever a matching channel
				// was found.
				CTWUtil.assert_(overlayIndex < itsEyeOverlayableCastMember.length);

				// Elmo's neutral eye is the target we match the pupil up with

				int NEUTRAL_eye = itsAnimInfo[eye1].startFrame;
				int eyeOverlayMarkerFrame = itsAnimInfo[itsEyeOverlayMarkerName].startFrame;
				int eyeOverlay = itsAnimInfo[eye_alignment].startFrame + overlayIndex;

				// The pupil is found as the channel holding cast member 60 on the neutral eye
				// frame.
				for (channelOverlay = 0; channelOverlay < itsCastMember[NEUTRAL_eye].length; channelOverlay++)
				{
					if (itsCastMember[NEUTRAL_eye][channelOverlay] == 60)
					{
						pupilChannel = channelOverlay;
						break;
					}
				}

				CTWUtil.assert_(channelOverlay < itsCastMember[NEUTRAL_eye].length);

				// The marker's channel is the topmost non-zero one, the same search used for
				// markerCast above.
				for (channelMarker = itsCastMember[eyeOverlayMarkerFrame].length - 1; channelMarker >= 0;
				channelMarker--)
				{
					if (itsCastMember[eyeOverlayMarkerFrame][channelMarker] != 0)
					{
						markerChannel = channelMarker;
						break;
					}
				}

				CTWUtil.assert_(channelMarker >= 0);

				// On the matching alignment frame, the eye's channel is likewise the topmost
				// non-zero one.
				for (channelOverlay = itsCastMember[eyeOverlay].length - 1; channelOverlay >= 0;
				channelOverlay--)
				{
					if (itsCastMember[eyeOverlay][channelOverlay] != 0)
					{
						overlayChannel = channelOverlay;
						break;
					}
				}

				CTWUtil.assert_(channelOverlay >= 0);

				// Places the eye cast member on screen: its offset within the alignment frame's
				// bounding box is added to the sprite position. A sprite at x 200, a frame box at
				// x 10 and a cast member at x 40 give 200 - (10 - 40) = 230.
				int myEyeOverlayX =
					itsNewSpriteBounds.x - (itsBounds[eyeOverlay].x - itsCastBounds[eyeOverlay][overlayChannel].x);
				int myEyeOverlayY =
					itsNewSpriteBounds.y - (itsBounds[eyeOverlay].y - itsCastBounds[eyeOverlay][overlayChannel].y);
				// Then moves the marker image by the gap between the neutral pupil and the marker
				// on their frames: a pupil at x 45 and a marker at x 40 turn 230 into 225.
				int myEyeX = myEyeOverlayX - (itsCastBounds[NEUTRAL_eye][pupilChannel].x -
						itsCastBounds[eyeOverlayMarkerFrame][markerChannel].x);
				int myEyeY = myEyeOverlayY - (itsCastBounds[NEUTRAL_eye][pupilChannel].y -
						itsCastBounds[eyeOverlayMarkerFrame][markerChannel].y);

				// just draw the eye with a mask
				itsParentApplet.itsFilmstripImageLoader.Draw(
						g, markerCast, myEyeX, myEyeY);
			}
		}
	}

	/**
	 * Measures from the sprite's horizontal centre, 10 pixels below its top; Update turns this
	 * into its nearness score, which counts within 400 pixels.
	 */
	protected int GetCursorDistanceFromEyes()
	{
		return CTWUtil.Distance(
				new Point(itsNewSpriteBounds.x + itsNewSpriteBounds.width / 2, itsNewSpriteBounds.y + 10),
				itsParentApplet.GetMouseLocation());
	}

	// standing around... throw in these little doodads from time to time
	protected void PushStandPadding(int num)
	{
		// Queues num random animations, num from 0 to 29. Each pick takes the first list 40
		// percent of the time, the second 0.6 * 66 percent, about 39.6 percent, and the third the
		// remaining 20.4 percent.
		CTWUtil.assert_(num >= 0 && num < 30);

		int part, x, length;

		for (x = 0; x < num; x++)
		{
			CTWUtil.assert_(true);
			if ((int)(Math.random() * 100.) < 40)
				part = 0; // add something from the first part
			else
			{
				CTWUtil.assert_(true);
				if ((int)(Math.random() * 100.) < 66)
					part = 1; // add something from the second part
				else
					part = 2; // add something from the third part
			}

			switch (part)
			{
			case 0:
				length = theirStandPadding1.length;
				CTWUtil.assert_(length > 0);
				// Math.random() * length truncates to an index from 0 to length - 1.
				PushAnim(theirStandPadding1[(int)(Math.random() * length)]);
				break;
			case 1:
				length = theirStandPadding2.length;
				CTWUtil.assert_(length > 0);
				PushAnim(theirStandPadding2[(int)(Math.random() * length)]);
				break;
			case 2:
				length = theirStandPadding3.length;
				CTWUtil.assert_(length > 0);
				PushAnim(theirStandPadding3[(int)(Math.random() * length)]);
				break;
			}
		}
	}

	// padding while kneeling
	protected void PushKneelPadding(int num)
	{
		// Queues num picks from theirKneelPadding, each uniform and independent, so repeats are
		// possible.
		CTWUtil.assert_(num >= 0 && num < 30);

		for (int x = 0; x < num; x++)
		{
			int length = theirKneelPadding.length;
			CTWUtil.assert_(length > 0);
			PushAnim(theirKneelPadding[(int)(Math.random() * length)]);
		}
	}

	/**
	 * Returns a path "sillysnd/silly<n>.au" for a random n from 1 to the applet parameter
	 * num_silly_sounds, different from itsPrevSillySound when more than one sound exists. Returns
	 * null when the parameter is missing.
	 */
	private String GetUniqueSillySoundName()
	{
		MuppetEngine.AdvanceGasGauge();

		// first of all, figure out how many silly sounds the applet parameter says we have to choose from..
		if (CTWUtil.theirWantDebugInfo)
		{
			System.out.println("counting silly sounds");
			if (CTWUtil.theirEngine != null)
				CTWUtil.theirEngine.showStatus("counting silly sounds");
		}
		String tempStr = itsParentApplet.getParameter("num_silly_sounds");

		if (tempStr != null)
		{
			int num_silly_sounds;
			// A non-numeric parameter makes the Integer constructor throw NumberFormatException,
			// which this method does not catch.
			num_silly_sounds = new Integer(tempStr).intValue();

			tempStr = "there are " + num_silly_sounds + " silly sounds";

			MuppetEngine.AdvanceGasGauge();

			if (CTWUtil.theirWantDebugInfo)
			{
				System.out.println(tempStr);
				if (CTWUtil.theirEngine != null)
					CTWUtil.theirEngine.showStatus(tempStr);
			}

			int chosen;
			// With 3 sounds and 2 last played, the loop draws until it gets 1 or 3. With 1 sound
			// or fewer it takes 1 without looping, which also avoids looping forever when only one
			// choice exists.
			if (num_silly_sounds > 1)
			{
				do
				{
					CTWUtil.assert_(num_silly_sounds > 0);
					chosen = 1 + (int)(Math.random() * num_silly_sounds);
				}
				while (chosen == itsPrevSillySound);
			}
			else
				chosen = 1;

			String soundName = "sillysnd/silly" + chosen + ".au";

			tempStr = "got silly sound:  " + soundName;

			MuppetEngine.AdvanceGasGauge();

			if (CTWUtil.theirWantDebugInfo)
			{
				System.out.println(tempStr);
				if (CTWUtil.theirEngine != null)
					CTWUtil.theirEngine.showStatus(tempStr);
			}

			// Remembered so the next call won't choose the same file.
			itsPrevSillySound = chosen;
			return soundName;
		}
		return null;
	}

	/**
	 * Entry step for the button state: picks a sound for the pressed button, queues that button's
	 * animations, and for the random button also starts loading the next silly sound.
	 */
	public void StartState_Button()
	{
		int sound = -1;

		// Pressing the same button again while its state is still running queues nothing new.
		if (itsPrevState == STATE_button
				&& itsPrevActivityButtonPressed == itsActivityButtonPressed)
		{
			System.out.println("already doing this state");
			return;
		}

		switch (itsActivityButtonPressed)
		{
		case cButton_book:
			sound = 434;
			break;
		case cButton_phone:
			MuppetEngine.AdvanceGasGauge();
			if (CTWUtil.theirWantDebugInfo)
			{
				System.out.println("Playing ring sound");
				if (CTWUtil.theirEngine != null)
					CTWUtil.theirEngine.showStatus("Playing ring sound");
			}
			sound = 432;
			break;
		case cButton_crayons:
			sound = 433;
			break;
		case cButton_random:
			// A preloaded clip plays only if it finished loading without error; it plays here
			// directly, so sound stays -1 and no built-in sound plays below.
			if (itsNewSillySound != null && itsNewSillySound.IsLoaded() && !itsNewSillySound.IsError())
			{
				itsSillySound = itsNewSillySound;
				itsNewSillySound = null;
				itsSillySound.play();
			}
			else
			{
				do
				{
					CTWUtil.assert_(true);
					// Otherwise a built-in sound from 428 to 431 is drawn until it differs from
					// the last one stored.
					sound = 428 + (int)(Math.random() * 4.);
				} while (sound == itsPrevSillySound);
				itsPrevSillySound = sound;
			}

			// A clip that failed to load is dropped so the step below starts a fresh load.
			if (itsNewSillySound != null && itsNewSillySound.IsError())
				itsNewSillySound = null;

			// start loading the next silly sound
			if (itsNewSillySound == null)
			{
				// Loading starts now and is checked on the next random press; if the parameter is
				// missing, nothing loads and later presses keep using the built-in sounds.
				String soundName = GetUniqueSillySoundName();
				if (soundName != null)
					itsNewSillySound = new CTWAudioClip(itsParentApplet, soundName, null);
			}
			break;
      default:
         break;
		}

		itsPrevActivityButtonPressed = itsActivityButtonPressed;

		// Coming from idle, the queue is kept, so animations already pushed there play before the
		// button's own.
		if (itsPrevState != STATE_idle)
			Reset();

		// queue up the animation associated with the activity selected
		// and play whatever sound is appropriate

		if (sound >= 0)
			CTWAudioClip.Play(sound);

		// For the random button, LookAtRandomPoint also sets a random gaze, and the clasp padding
		// plays before what_was_that. Button values outside these four queue nothing.
		switch (itsActivityButtonPressed)
		{
		case cButton_book:    PushAnim(new StateChoice(UIread1, UIread2, UIread3));break;		
		case cButton_phone:    PushAnim(new StateChoice(UVphonecall1, UVphonecall2, UVphonecall3, UVphonecall4, UVphonecall5, UVphonecall6, UVphonecall7));break;
		case cButton_crayons:		   PushAnim(new StateChoice(UIdraw1, UIdraw2, UIdraw3));break;	
		case cButton_random:		   LookAtRandomPoint();
		PushAnim(new StateChoice(stand_clasp,stand_clasp_med,clasp_pose,stand_clasp_short,stand_clasp_short2,stand_clasp_short3));
		PushAnim(what_was_that);
		break;
		}

		// Marks the press as consumed; itsPrevActivityButtonPressed keeps it for the repeat check
		// and for StartIdle.
		itsActivityButtonPressed = -1;
	}

	/**
	 * Runs StartState_Button on entry, nothing on exit, and otherwise pops frames.
	 */
	public void DoButton()
	{
		CTWUtil.assert_(!(itsTransitioningIn && itsTransitioningOut));

		if (itsTransitioningIn)
		{
			StartState_Button();
			return;
		}
		else if (itsTransitioningOut)
		{
			return;
		}

		// When the queued button animations run out, Elmo goes idle, where he keeps up the
		// activity the button started.
		boolean moreFrames = PopFrame();

		if (!moreFrames)
			NewState(STATE_idle);
	}

	/**
	 * DealWithSurprise runs before itsBeenHere is set, and from then on StartIdle limits later
	 * idles to daydreaming or sleeping unless a button chose the activity.
	 */
	public void EndIdle()
	{
		DealWithSurprise();
		itsBeenHere = true;
	}

	/**
	 * Chooses the idle activity and queues one of its animations. DoIdle calls it again each time
	 * the queue empties, so idle is a loop of these picks.
	 */
	public void StartIdle()
	{
		if (itsIdlePreloadOrder == null)
		{
			itsIdlePreloadOrder = CTWUtil.RandomInts(numIdleActivities);
			CTWUtil.assert_(true);
			// The very first activity is random from 0 to 4.
			itsCurIdleActivity = (int)(Math.random() * numIdleActivities);
		}
		ClearMouseBeenPressed();

		// After a button state, idle continues the activity the button started (book reading,
		// phone, crayons drawing). Other buttons keep the current activity.
		if (itsPrevState == STATE_button)
		{
			switch (itsPrevActivityButtonPressed)
			{
			case cButton_book:   itsCurIdleActivity = Reading;break;
			case cButton_phone:   itsCurIdleActivity = Phone;break;
			case cButton_crayons:   itsCurIdleActivity = Drawing;break;
			}
		}
		else if (itsBeenHere)
		{
			// Daydreaming is 1 and Sleeping is 0, so each is picked half the time.
			int[] Choice = { Daydreaming, Sleeping };
			int length = Choice.length;
			CTWUtil.assert_(length > 0);
			itsCurIdleActivity = Choice[(int)(Math.random() * length)];
		}

		// Both timers are created on first use only, so later idle starts reuse the same Ticks
		// objects.
		if (itsIdleTime == null)
			itsIdleTime = new Ticks();

		if (itsStateDuration == null)
			itsStateDuration = new Ticks();

		switch (itsCurIdleActivity)
		{
		// Sleeping is not a compile-time constant, so its value 0 appears here as a literal.
		case 0: // sleeping
			PushAnim(UIsleeping);
			break;
		case Daydreaming:
			CTWUtil.assert_(true);
			if ((int)(Math.random() * 100.) < 20)
				PushAnim(UIdd2);
			else
				PushAnim(new StateChoice(UIdd1, UIdd3));

			break;
		case Drawing:
			CTWUtil.assert_(true);
			if ((int)(Math.random() * 100.) < 20)
				PushAnim(UIdraw1);
			else
				PushAnim(new StateChoice(UIdraw2, UIdraw3));

			break;
		case Reading:
			PushAnim(new StateChoice(UIread1, UIread2, UIread3));
			break;
		case Phone:
			PushAnim(new StateChoice(UIphone1, UIphone2, UIphone3));
			break;
		// No activity outside 0 to 4 is expected here.
		default:
			// unknown idle activity selection
			CTWUtil.assert_(false);
			break;
		}
	}

	/**
	 * Plays idle animations until the user shows interest, then waits for the current animation to
	 * finish and greets.
	 */
	public void DoIdle()
	{
		CTWUtil.assert_(!(itsTransitioningIn && itsTransitioningOut));

		if (itsTransitioningIn)
		{
			StartIdle();
			return;
		}
		else if (itsTransitioningOut)
		{
			EndIdle();
			return;
		}

		// The frame is popped before the checks, so the update that leaves idle still advances one
		// frame.
		boolean moreFrames = PopFrame();

		// Awareness above 30, any pending click or a requested greeting ends idle.
		if (itsUserAwareness.GetVal() > 30
				|| HasMouseBeenPressed() == true || itsNeedToGreetUser == true)
		{
			ClearMouseBeenPressed();
			itsNeedToGreetUser = false;
			// Going through wait lets the queued animation finish before the greeting starts.
			itsPostWaitState = STATE_greet;
			NewState(STATE_wait);
			return;
		}

		if (moreFrames == false)
		{
			// After more than 10 seconds on the idle timer, a new activity from 0 to 3 is drawn,
			// so Phone (4) is never chosen here. StartIdle may still replace it when itsBeenHere
			// is set.
			if (itsIdleTime.ElapsedSecs() > 10)
			{
				CTWUtil.assert_(true);
				itsCurIdleActivity = (int)(Math.random() * 4.);
			}
			StartIdle();
		}
	}

	/**
	 * Chooses how strongly Elmo reacts to being disturbed while idle and queues the startle
	 * animation for the current activity, or none.
	 */
	private void DealWithSurprise()
	{
		int awarenessRise;
		int surprise;
		long idleSecs;

		// Read before Reset, which clears the queue but does not touch these values.
		awarenessRise = itsUserAwareness.GetDerivative();
		idleSecs = itsStateDuration.ElapsedSecs();

		// stop playing everything
		Reset();

		// Capping at 30 seconds keeps long idles from always forcing the high band.
		if (idleSecs > 30) idleSecs = 30;

		// the longer Elmo has been idle and the faster the user's awareness rose, the bigger the surprise
		surprise = (((int)idleSecs + awarenessRise) * 3) + CTWUtil.Random(-15, 15);

		// Worked case: 10 idle seconds and an awareness rise of 2 give (10 + 2) * 3 = 36, and the
		// random -15 to 15 moves that into 21 to 51, so it lands in the medium or high band.
		if (surprise < 20)
		{
			String message = "Surprise is " + surprise + " -- choosing LOW";
			MuppetEngine.AdvanceGasGauge();
			if (CTWUtil.theirWantDebugInfo)
			{
				System.out.println(message);
				if (CTWUtil.theirEngine != null)
					CTWUtil.theirEngine.showStatus(message);
			}
			// Every entry is -1, so a low surprise queues nothing.
			int[] surprises = {
					-1, // sleeping
					-1, // daydreaming
					-1, // drawing
					-1, // reading
					-1, // phone
			};

			if (surprises[itsCurIdleActivity] >= 0)
				PushAnim(surprises[itsCurIdleActivity]);
		}
		else if (surprise < 40)
		{
			String message = "Surprise is " + surprise + " -- choosing MEDIUM";
			MuppetEngine.AdvanceGasGauge();
			if (CTWUtil.theirWantDebugInfo)
			{
				System.out.println(message);
				if (CTWUtil.theirEngine != null)
					CTWUtil.theirEngine.showStatus(message);
			}
			// Drawing has no startle in either table; reading is the only activity whose medium
			// and high startles differ.
			int[] surprises = {
					sleep_open,             // sleeping
					dd_startle_sm_to_kneel, // daydreaming
					-1,                     // drawing
					read_startl,            // reading
					phone_startle,          // phone
			};

			if (surprises[itsCurIdleActivity] >= 0)
				PushAnim(surprises[itsCurIdleActivity]);
		}
		else
		{
			String message = "Surprise is " + surprise + " -- choosing HIGH";
			MuppetEngine.AdvanceGasGauge();
			if (CTWUtil.theirWantDebugInfo)
			{
				System.out.println(message);
				if (CTWUtil.theirEngine != null)
					CTWUtil.theirEngine.showStatus(message);
			}
			int[] surprises = {
					sleep_open,             // sleeping
					dd_startle_sm_to_kneel, // daydreaming
					-1,                     // drawing
					read_bigstartle,        // reading
					phone_startle,          // phone
			};

			if (surprises[itsCurIdleActivity] >= 0)
				PushAnim(surprises[itsCurIdleActivity]);
		}
	}

	/**
	 * Lets already queued animations run out, then moves to itsPostWaitState; entering only clears
	 * a pending click.
	 */
	public void DoWait()
	{
		CTWUtil.assert_(!(itsTransitioningIn && itsTransitioningOut));

		if (itsTransitioningIn)
		{
			ClearMouseBeenPressed();
			return;
		}
		else if (itsTransitioningOut)
		{
			return;
		}

		boolean moreFrames = PopFrame();

		if (moreFrames == false)
		{
			// itsPostWaitState is cleared after NewState reads it, so a stale value can't carry
			// over to the next wait.
			NewState(itsPostWaitState);
			itsPostWaitState = -1;
		}
	}

	/**
	 * state is an index into itsGreetAnim, not a state number; true for the indices holding UG3 or
	 * UG4.
	 */
	private boolean IsHelloSSFriends(int state)
	{
		if (itsGreetAnim[state] != UG3 &&
				itsGreetAnim[state] != UG4)
			return false;

		return true;
	}

	/**
	 * Picks a greeting different from the last one, skipping UG3 and UG4 once either has played,
	 * then queues it with one round of stand padding and restarts the greeting timer.
	 */
	public void StartGreet()
	{
		int rand;

		if (itsGreetPreloadOrder == null)
		{
			itsGreetPreloadOrder = CTWUtil.RandomInts(itsGreetAnim.length);
			itsCurGreeting = itsGreetPreloadOrder[0];
		}

		CTWUtil.assert_(itsGreetAnim.length == itsGreetPreloadOrder.length);
		for (int x = 0; x < itsGreetAnim.length; x++)
		{
			CTWUtil.assert_((itsGreetAnim.length - 1) > 0);
			// Math.random() * 6 truncates to 0 to 5, so this loop never picks index 6 (UG7). If
			// all seven draws fail, the previous greeting plays again.
			rand = (int)(Math.random() * (itsGreetAnim.length - 1));

			// pick a different greeting, and only say hello to the friends once
			if (rand != itsCurGreeting
					&&  (!itsSaidHelloSesameStFriends
							||  !IsHelloSSFriends(rand))
					)
			{
				itsCurGreeting = rand;
				itsDuration = null;
				break;
			}
		}

		// Setting the flag here covers both the new choice and a repeated previous one.
		if (IsHelloSSFriends(itsCurGreeting))
			itsSaidHelloSesameStFriends = true;

		PushAnim(itsGreetAnim[itsCurGreeting]);
		// Starting from 4, the count reaches -1 after five greetings, and then StartGetAttention
		// stops redirecting here.
		itsNumGreetUserTries--;

		PushStandPadding(1);

		// DoGreet compares this timer against 4 seconds to decide when the user counts as greeted.
		itsDuration = new Ticks();
	}

	/**
	 * Marks the user as greeted once a greeting has run more than 4 seconds and starts the
	 * countdown to the next greeting; when the queue empties, it moves to get-attention.
	 */
	public void DoGreet()
	{
		CTWUtil.assert_(!(itsTransitioningIn && itsTransitioningOut));

		if (itsTransitioningIn)
		{
			StartGreet();
			return;
		}
		else if (itsTransitioningOut)
		{
			return;
		}

		// A greeting cut short before 4 seconds leaves itsUserBeenGreeted false, so
		// StartGetAttention greets again while tries remain.
		if (itsUserBeenGreeted == false
				&& itsDuration.ElapsedSecs() > 4)
		{
			itsUserBeenGreeted = true;
			// The countdown length comes from CTWUtil.Random(20, 60).
			itsTimeSinceUserGreeted = new Ticks(CTWUtil.Random(20, 60));
		}


		boolean moreFrames = PopFrame();

		// NewState is called once the greeting and its padding have played.
		if (moreFrames == false)
			NewState(STATE_getAttention);
	}

	/**
	 * May redirect to greeting; otherwise queues an attention animation, choosing a new one when
	 * NeedToStartOver is true or the state has changed.
	 */
	public void StartGetAttention(boolean NeedToStartOver)
	{
		if (itsGetAttentionPreloadOrder == null)
		{
			itsGetAttentionPreloadOrder = CTWUtil.RandomInts(itsGetAttentionAnim.length);
			itsCurGetAttentionActivity = itsGetAttentionPreloadOrder[0];
		}

		// Redirect while the user is not yet greeted and tries remain.
		if (itsUserBeenGreeted == false
				&& itsNumGreetUserTries >= 0)
		{
			NewState(STATE_greet);
			return;
		}

		// greet the user again once the countdown since the last greeting is over
		if (itsTimeSinceUserGreeted != null
				&& itsTimeSinceUserGreeted.IsCountdownOver())
		{
			// Clearing the flag lets DoGreet start a new countdown after this greeting.
			itsUserBeenGreeted = false;
			NewState(STATE_greet);
			return;
		}

		if (itsFirstTime == true)
		{
			ClearMouseBeenPressed();
			itsFirstTime = false;
		}

		if (NeedToStartOver == true
				|| itsPrevState != itsState)
		{
			CTWUtil.assert_(itsGetAttentionAnim.length == itsGetAttentionPreloadOrder.length);
			for (int x = 0; x < itsGetAttentionAnim.length; x++)
			{
				CTWUtil.assert_((itsGetAttentionAnim.length - 1) > 0);
				// Math.random() * 8 truncates to 0 to 7, so this loop never picks index 8
				// (UAplead4); if every draw equals the current one, the same animation plays
				// again.
				int rand = (int)(Math.random() * (itsGetAttentionAnim.length - 1));
				if (rand != itsCurGetAttentionActivity)
				{
					itsCurGetAttentionActivity = rand;
					// Setting itsDuration to null restarts the timer below for the new choice.
					itsDuration = null;
					break;
				}
			}
		}

		PushAnim(itsGetAttentionAnim[itsCurGetAttentionActivity]);

		if (itsDuration == null)
			itsDuration = new Ticks();
	}

	/**
	 * Leaves for wait and then idle when awareness drops below 20, after queueing a plea for
	 * tickles and padding; otherwise keeps refilling the queue with attention animations.
	 */
	public void DoGetAttention()
	{
		CTWUtil.assert_(!(itsTransitioningIn && itsTransitioningOut));
		if (itsTransitioningIn)
		{
			StartGetAttention(true);
			return;
		}
		else if (itsTransitioningOut)
		{
			return;
		}

		boolean moreFrames = PopFrame();

		// the user has lost interest: beg for a tickle, then go back to idling
		if (itsUserAwareness.GetVal() < 20)
		{
			// One of three pleas is queued first; a second plea or a tickle_elmo may follow,
			// depending on the first pick and chance.
			StateChoice please_tick_choices = new StateChoice(please_tick,please_tick2,tickle_elmo);

			PushAnim(please_tick_choices.Shuffle());
			// When tickle_elmo was picked first, 30 percent of the time one of the two verbal
			// pleas follows it.
			if (please_tick_choices.GetChoice() == tickle_elmo
					&& (int)(Math.random() * 100.) < 30)
			{
				PushAnim(new StateChoice(please_tick,please_tick2));
			}
			else if ((int)(Math.random() * 100.) < 30)
				PushAnim(tickle_elmo);
			else if ((int)(Math.random() * 100.) < 20)
				PushAnim(please_tick_choices.Shuffle());

			// Stand padding is pushed before kneel padding, so the kneel padding plays last, right
			// before the wait hands over to idle.
			PushStandPadding(CTWUtil.Random(1, 3));
			PushKneelPadding(CTWUtil.Random(1, 3));

			// The wait lets the whole plea and padding play before idle starts.
			itsPostWaitState = STATE_idle;
			NewState(STATE_wait);
			return;
		}

		if (!moreFrames)
		{
			// An animation that ran more than 2 seconds is repeated (a fresh pick happens only if
			// the state changed), while a short one is replaced by a new pick.
			if (itsDuration.ElapsedSecs() > 2)
				StartGetAttention(false);
			else
				StartGetAttention(true);
		}
	}

	/**
	 * Reacts to a click at itsTickleCoordinates. Foot and nose hits queue their own animation but
	 * count toward itsBadTickleCount and may be refused; accepted tickles raise tickledness and
	 * queue an animation graded by how tickled Elmo is.
	 */
	public void StartTickle()
	{
		boolean ok = false;

		if (itsFirstTime)
		{
			ClearMouseBeenPressed();
			itsFirstTime = false;
		}

		itsPlayingPadding = false;

		// how tickled Elmo acts, with some randomness
		int expected = itsTickledness.GetVal() +
		CTWUtil.Random(-15, 15);

		// the feet are at the bottom of the sprite, the nose near the top center
		Rectangle footArea = new Rectangle(itsSpriteBounds.x, itsSpriteBounds.y, itsSpriteBounds.width, itsSpriteBounds.height);
		// For a sprite at (100, 120) sized 80 by 200, the foot strip is the bottom 25 pixels inset
		// 5 on each side: (105, 295) sized 70 by 25.
		footArea.y += footArea.height - 25;
		footArea.height = 25;
		footArea.x += 5;
		footArea.width -= 10;


		// For the same sprite, the nose box is 12 by 15 at (135, 124): 4 pixels below the top,
		// starting 5 pixels left of the centre.
		Rectangle noseArea = new Rectangle(itsSpriteBounds.x, itsSpriteBounds.y, itsSpriteBounds.width, itsSpriteBounds.height);
		noseArea.y += 4;
		noseArea.x = noseArea.x + (noseArea.width / 2)-5;
		noseArea.width = 12;
		noseArea.height = 15;

		if (footArea.inside(itsTickleCoordinates.x, itsTickleCoordinates.y))
		{
			PushAnim(new StateChoice(foot_tick_both, foot_tick_l, foot_tick_r));
			// The comparison uses the count before the increment. For example, with 3 bad tickles
			// and a limit of 2, the tickle may be refused, and the increment is undone so the
			// count stays at 3.
			if (itsBadTickleCount++ > CTWUtil.Random(2, 5))
			{
				itsBadTickleCount--;
				CTWUtil.assert_(true);
				// A refused foot tickle sends Elmo to get attention after Reset, which clears the
				// foot animation just pushed.
				ok = (int)(Math.random() * 100.) >= 50;
				if (!ok)
				{
					Reset();
					NewState(STATE_getAttention);
				}
			}
		}
		else if (noseArea.inside(itsTickleCoordinates.x, itsTickleCoordinates.y))
		{
			MuppetEngine.AdvanceGasGauge();
			if (CTWUtil.theirWantDebugInfo)
			{
				System.out.println("tickling nose");
				if (CTWUtil.theirEngine != null)
					CTWUtil.theirEngine.showStatus("tickling nose");
			}
			PushAnim(new StateChoice(nose_tickle1, nose_tickle2, tickle_nose1));
			// The nose has a lower limit of 1 to 4, so it wears out sooner than the feet.
			if (itsBadTickleCount++ > CTWUtil.Random(1, 4))
			{

				itsBadTickleCount--;
				CTWUtil.assert_(true);
				// 5 percent of the time Elmo cartwheels away instead; ok stays false, so no tickle
				// animation is queued.
				if ((int)(Math.random() * 100.) >= 95)
				{
					Reset();
					PushAnim(new StateChoice(cartwheel1, r_cartwheel));
				}
				else
				{
					CTWUtil.assert_(true);
					ok = (int)(Math.random() * 100.) >= 50;
					if (!ok)
					{
						Reset();
						NewState(STATE_getAttention);
					}
				}
			}
		}
		else
			ok = true;

		if (ok)
		{
			CTWUtil.assert_(true);
			// An accepted tickle lowers the bad count 70 percent of the time, so the limits drift
			// back slowly.
			if ((int)(Math.random() * 100.) < 70)
			{
				--itsBadTickleCount;
				if (itsBadTickleCount < 0)
					itsBadTickleCount = 0;
			}

			// the more payoffs Elmo has given, the less each tickle counts
			int TicklinessFactor = itsNumPayoffs;
			// Capped at 8 payoffs, so each tickle adds from 16 down to 8.
			if (TicklinessFactor > 8) TicklinessFactor = 8;
			// The expected value then picks a band: below 30 a light tickle, below 50 a medium
			// one, below 70 a strong one, below 90 a sitting tickle, otherwise a sitting "enough"
			// animation.
			itsTickledness.Increment(16 - TicklinessFactor);

			if (expected < 30)
				PushAnim(new StateChoice(tickle1b, tickle1c));
			else if (expected < 50)
				PushAnim(new StateChoice(tickle2a, tickle2b, tickle2c, tickle2d));
			else if (expected < 70)
				PushAnim(new StateChoice(tickle3a, tickle3b));
			else if (expected < 90)
				PushAnim(new StateChoice(sittick1, sittick2, sittick3));
			else
				PushAnim(new StateChoice(sittickenough, sittick_nomore));
		}

		// Moving the stored point far off screen means a later StartTickle call that doesn't set
		// it first, as in DoTickle's click branch, hits neither foot nor nose and counts as a body
		// tickle.
		itsTickleCoordinates.y = -1000;
		itsTickleCoordinates.x = -1000;
	}

	/**
	 * After each tickle animation, plays one padding round as a window for another tickle, then
	 * either pays off when tickledness passes 80 or gives up and seeks attention.
	 */
	public void DoTickle()
	{
		CTWUtil.assert_(!(itsTransitioningIn && itsTransitioningOut));

		if (itsTransitioningIn)
		{
			StartTickle();
			return;
		}
		else if (itsTransitioningOut)
		{
			return;
		}

		if (HasMouseBeenPressed())
		{
			// Clicks during the tickle animation itself are consumed and ignored; only clicks on
			// Elmo during padding restart the tickle.
			ClearMouseBeenPressed();
			if (itsPlayingPadding
					&& MousePressedOnElmo(MouseBeenPressedLoc()))
			{
				// The stored point is still at -1000 here, so this restart is treated as a body
				// tickle.
				Reset();
				StartTickle();
			}
		}

		boolean moreFrames = PopFrame();

		if (moreFrames == false)
		{
			// Holding the button down when the animation ends tickles again at the current cursor
			// position.
			if (IsMousePressed() == true)
			{
				itsTickleCoordinates = GetMouseLocation();
				StartTickle();
				return;
			}

			if (itsTickledness.GetVal() > 80)
			{
				// Only from the sitting tickle pose is the sit-to-satisfied transition queued, and
				// 30 percent of the time a slip follows it.
				if (GetLastPushedNeutralIndex() == NEUTRAL_sittick)
				{
					PushAnim(_T_sittick_to_sitsat);
					CTWUtil.assert_(true);

					if ((int)(Math.random() * 100.) < 30)
						PushAnim(slip1);
				}
				NewState(STATE_payoff);
				return;
			}

			if (itsPlayingPadding)
			{
				// the user stopped tickling: keep awareness up and try to get attention again
				itsUserAwareness.SetMin(80);
				// The floor of 80 keeps awareness far above the 20 that would send DoGetAttention
				// back to idle.
				NewState(STATE_getAttention);
				return;
			}

			// The next empty queue with no new tickle falls into the branch above.
			itsPlayingPadding = true;

			PushStandPadding(1);
		}
	}

	/**
	 * Picks a payoff different from the last one, trying up to 16 times, then queues it; the first
	 * visit clears any pending click instead of picking.
	 */
	public void StartPayoff()
	{
		if (itsPayoffPreloadOrder == null)
		{
			itsPayoffPreloadOrder = CTWUtil.RandomInts(itsPayoffAnim.length);
			itsCurPayoffActivity = itsPayoffPreloadOrder[0];
		}

		if (itsFirstTime == false)
		{
			// Twice the array length in draws makes a repeat unlikely, but if every draw matches,
			// the previous payoff plays again.
			for (int x = 0; x < itsPayoffAnim.length * 2; x++)
			{
				CTWUtil.assert_(itsPayoffAnim.length > 0);
				int anim = (int)(Math.random() * itsPayoffAnim.length);
				if (anim != itsCurPayoffActivity)
				{
					itsCurPayoffActivity = anim;
					break;
				}
			}
		}
		else
		{
			ClearMouseBeenPressed();
			itsFirstTime = false;
		}

		// Only created when missing, so the timer is not restarted for each payoff.
		if (itsDuration == null)
			itsDuration = new Ticks();

		PushAnim(itsPayoffAnim[itsCurPayoffActivity]);
	}

	/**
	 * When the payoff ends, may queue a stretch, lowers the tickledness limit, and moves to
	 * get-attention; leaving the state clears the queue.
	 */
	public void DoPayoff()
	{
		CTWUtil.assert_(!(itsTransitioningIn && itsTransitioningOut));
		if (itsTransitioningIn == true)
		{
			StartPayoff();
			return;
		}
		else if (itsTransitioningOut == true)
		{
			// Leaving payoff clears the queue, so nothing from the payoff outlives it.
			Reset();
			return;
		}

		boolean moreFrames = PopFrame();

		if (moreFrames == true)
			return;

		CTWUtil.assert_(true);
		// 40 percent of the time a stretching payoff follows; otherwise one of the first four
		// payoffs adds kneel_stretch half the time, about 30 percent overall for those.
		if ((int)(Math.random() * 100.) < 40)
			PushAnim(new StateChoice(UPstretching1, UPstretching2));
		else
		{
			// after one of the first four payoffs Elmo sometimes stretches
			if (itsCurPayoffActivity < 4)
			{
				CTWUtil.assert_(true);

				if ((int)(Math.random() * 100.) < 50)
					PushAnim(kneel_stretch);
			}
		}

		// Called with a random 20 to 40 after every payoff, below the 80 that triggers the next
		// payoff.
		itsTickledness.SetMax(CTWUtil.Random(20, 40));
		NewState(STATE_getAttention);

		// StartTickle reads this count, so each payoff makes later tickles count less, down to a
		// floor after 8.
		itsNumPayoffs++;
	}

	/**
	 * Routes a state number to its handler; the transition flags set by the caller decide whether
	 * the handler starts, ends or steps the state.
	 */
	void MuppetStateDispatch(int state)
	{
		switch (state)
		{
		case STATE_idle:
			DoIdle();
			return;
		case STATE_greet:
			DoGreet();
			return;
		case STATE_getAttention:
			DoGetAttention();
			return;
		case STATE_tickle:
			DoTickle();
			return;
		case STATE_wait:
			DoWait();
			return;
		case STATE_payoff:
			DoPayoff();
			return;
		case STATE_button:
			DoButton();
			return;
		}
		// Reached only for a state number outside 0 to 6.
		CTWUtil.assert_(false);
	}
}
