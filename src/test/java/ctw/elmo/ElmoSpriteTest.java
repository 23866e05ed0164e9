package ctw.elmo;

import static ctw.elmo.AppletRun.*;
import static org.junit.Assert.*;

import ctw.util.CTWAudioClip;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The character on the shipped data, worked through the stand-in host.
 */
public class ElmoSpriteTest
{
	private AppletRun itsRun;

	@After
	public void Close()
	{
		if (itsRun != null)
			itsRun.Close();
	}

	private ElmoSprite Start(String... theParameters) throws Exception
	{
		itsRun = new AppletRun("site", theParameters);
		return itsRun.Sprite();
	}

	/**
	 * Moves the mouse back and forth near the character, a frame at a time, until the condition
	 * holds.
	 */
	private boolean Wiggle(ElmoSprite theElmo, int theDx, int theDy, java.util.function.BooleanSupplier theCondition)
	{
		for (int i = 0; i < 300 && !theCondition.getAsBoolean(); i++)
		{
			Rectangle theBounds = theElmo.itsSpriteBounds;
			int theSide = (i % 2 == 0) ? 1 : -1;
			itsRun.Mouse(MouseEvent.MOUSE_MOVED, theBounds.x + theBounds.width / 2 + theDx,
				theBounds.y + 18 + theSide * theDy);
			Sleep(100);
		}
		return theCondition.getAsBoolean();
	}

	private void Wake(ElmoSprite theElmo)
	{
		assertTrue("wakes", Wiggle(theElmo, 60, 30, () -> theElmo.itsState == STATE_greet));
	}

	/**
	 * Stops the frame loop, then plays what is queued frame by frame as the loop does, and gives
	 * the animations played.
	 */
	private List<Integer> PlayQueue(ElmoSprite theElmo)
	{
		BufferedImage thePicture = new BufferedImage(430, 270, BufferedImage.TYPE_INT_RGB);
		List<Integer> thePlayed = new ArrayList<Integer>();
		boolean theMore = true;
		while (theMore)
		{
			theMore = theElmo.PopFrame();
			if (thePlayed.isEmpty() || thePlayed.get(thePlayed.size() - 1) != theElmo.GetCurAnim())
				thePlayed.add(theElmo.GetCurAnim());
			theElmo.DrawFrame(thePicture.getGraphics(), false);
		}
		return thePlayed;
	}

	private void StopLoop()
	{
		itsRun.itsEngine.stop();
		Sleep(400);
	}

	@Test
	public void IdleWakesGreetsThenBegsAndGoesBackToIdle() throws Exception
	{
		ElmoSprite theElmo = Start();
		assertEquals(STATE_idle, theElmo.itsState);
		assertTrue(theElmo.itsUserAwareness.GetVal() <= 30);
		Wake(theElmo);
		assertTrue("tries to get attention", WaitFor(() -> theElmo.itsState == STATE_getAttention, 20000));
		// ignored, he begs for a tickle and goes back to idle
		assertTrue("idles again", WaitFor(() -> theElmo.itsState == STATE_idle, 40000));
		assertTrue(theElmo.itsUserAwareness.GetVal() < 20);
	}

	@Test
	public void EyesFollowTheCursor() throws Exception
	{
		ElmoSprite theElmo = Start();
		// busy movement to the right of the eyes: the eyes look right (3 o'clock)
		assertTrue(Wiggle(theElmo, 130, 45,
			() -> ((Integer)Get(theElmo, "itsEyeOverlayMarkerName")) == ElmoSprite.eye3));
	}

	@Test
	public void HeldTicklingBringsAPayoff() throws Exception
	{
		ElmoSprite theElmo = Start();
		Wake(theElmo);
		Rectangle theBounds = theElmo.itsSpriteBounds;
		Point theBody = new Point(theBounds.x + theBounds.width / 2, theBounds.y + theBounds.height / 2);
		itsRun.Mouse(MouseEvent.MOUSE_MOVED, theBody.x, theBody.y);
		Sleep(300);
		itsRun.Mouse(MouseEvent.MOUSE_PRESSED, theBody.x, theBody.y);
		assertTrue("tickles", WaitFor(() -> theElmo.itsState == STATE_tickle, 2000));
		// holding keeps tickling; let go past 80, and a payoff follows
		assertTrue(WaitFor(() -> theElmo.itsTickledness.GetVal() > 90, 20000));
		Sleep(500);
		assertEquals(STATE_tickle, theElmo.itsState);
		itsRun.Mouse(MouseEvent.MOUSE_RELEASED, theBody.x, theBody.y);
		assertTrue("payoff", WaitFor(() -> theElmo.itsState == STATE_payoff, 5000));
	}

	@Test
	public void FeetNoseAndBodyTickleByTheirOwnRules() throws Exception
	{
		ElmoSprite theElmo = Start();
		StopLoop();
		Rectangle theBounds = theElmo.itsSpriteBounds;

		// a body tickle always counts: 16 more tickledness before any payoff
		theElmo.Reset();
		int theBefore = theElmo.itsTickledness.GetVal();
		theElmo.itsTickleCoordinates = new Point(theBounds.x + theBounds.width / 2, theBounds.y + theBounds.height / 2);
		theElmo.StartTickle();
		assertEquals(theBefore + 16, theElmo.itsTickledness.GetVal());

		// the feet, the bottom 25 px, get a foot tickle
		theElmo.Reset();
		theElmo.itsTickleCoordinates = new Point(theBounds.x + theBounds.width / 2, theBounds.y + theBounds.height - 5);
		theElmo.StartTickle();
		List<Integer> thePlayed = PlayQueue(theElmo);
		assertTrue(thePlayed.toString(), thePlayed.contains(ElmoSprite.foot_tick_both)
			|| thePlayed.contains(ElmoSprite.foot_tick_l) || thePlayed.contains(ElmoSprite.foot_tick_r));

		// the nose, near the top centre, gets a nose tickle
		theElmo.Reset();
		theElmo.itsTickleCoordinates = new Point(theBounds.x + theBounds.width / 2, theBounds.y + 10);
		theElmo.StartTickle();
		thePlayed = PlayQueue(theElmo);
		assertTrue(thePlayed.toString(), thePlayed.contains(ElmoSprite.nose_tickle1)
			|| thePlayed.contains(ElmoSprite.nose_tickle2) || thePlayed.contains(ElmoSprite.tickle_nose1));
	}

	@Test
	public void AnAnimationIsReachedThroughTheTransitionsBetweenNeutrals() throws Exception
	{
		ElmoSprite theElmo = Start();
		StopLoop();
		theElmo.Reset();
		PlayQueue(theElmo);
		// from sleep (18) to the tickle sit (23): kneel_to_sleep backward, kneel_to_stand, stand_to_sittick
		theElmo.itsLastPushedNeutralIndex = 18;
		theElmo.PushAnim(ElmoSprite.sittick1);
		assertEquals(Arrays.asList(ElmoSprite._T_kneel_to_sleep, ElmoSprite._T_kneel_to_stand,
			ElmoSprite._T_stand_to_sittick, ElmoSprite.sittick1), PlayQueue(theElmo));
		assertEquals(ElmoSprite.NEUTRAL_sittick, theElmo.GetLastPushedNeutralIndex());
	}

	@Test
	public void AScriptRepeatBlockPlaysItsCountOfTimes() throws Exception
	{
		ElmoSprite theElmo = Start();
		StopLoop();
		theElmo.Reset();
		PlayQueue(theElmo);
		theElmo.PushAnim(ElmoSprite.giggle);
		int theOnce = FramesOf(theElmo, ElmoSprite.giggle);
		// a block repeated 2 times plays giggle twice
		theElmo.PushUberscript(new int[] { ScriptVerbs.Repeat2, 2, 2, ScriptVerbs.LoopMarker3,
			theElmo.itsAnimInfo[ElmoSprite.giggle].startFrame, 1, 1, ScriptVerbs.EndRepeat0 });
		assertEquals(2 * theOnce, FramesOf(theElmo, ElmoSprite.giggle));
	}

	/**
	 * Plays what is queued and counts the frames of the animation.
	 */
	private static int FramesOf(ElmoSprite theElmo, int theAnim)
	{
		int theFrames = 0;
		for (boolean theMore = true; theMore; )
		{
			theMore = theElmo.PopFrame();
			if (theElmo.GetCurAnim() == theAnim)
				theFrames++;
		}
		return theFrames;
	}

	/**
	 * The newest entry of the sound player's history.
	 */
	private static int LastSound()
	{
		return ((int[])Get(CTWAudioClip.class, "theirSoundPlayHistory"))[6];
	}

	@Test
	public void CartwheelsAwayFromEitherEdge() throws Exception
	{
		ElmoSprite theElmo = Start();
		theElmo.itsNewSpriteBounds.x = 5;
		assertTrue(WaitFor(() -> theElmo.GetCurAnim() == ElmoSprite.cartwheel1, 3000));
		assertTrue("moves right", WaitFor(() -> theElmo.itsNewSpriteBounds.x > 50, 3000));

		theElmo.itsNewSpriteBounds.x = MuppetEngine.theirBounds.width - theElmo.itsNewSpriteBounds.width - 5;
		assertTrue(WaitFor(() -> theElmo.GetCurAnim() == ElmoSprite.r_cartwheel, 5000));
		assertTrue("moves left", WaitFor(
			() -> theElmo.itsNewSpriteBounds.x < MuppetEngine.theirBounds.width - theElmo.itsNewSpriteBounds.width - 50, 3000));
	}

	@Test
	public void BookButtonQueuesReadingThenIdleKeepsReading() throws Exception
	{
		ElmoSprite theElmo = Start();
		itsRun.Click(25, 76);
		// the button state can be over in a frame; its sound stays in the history
		assertTrue(WaitFor(() -> LastSound() == 434, 2000));
		assertTrue(WaitFor(() -> theElmo.itsState == STATE_idle, 10000));
		assertEquals(3, theElmo.itsCurIdleActivity);
	}

	@Test
	public void RandomButtonFetchesASillySound() throws Exception
	{
		ElmoSprite theElmo = Start("num_silly_sounds=4");
		// none loaded yet: a numbered silly sound plays, and the next one is fetched
		itsRun.Click(25, 25);
		assertTrue(WaitFor(() -> LastSound() >= 428 && LastSound() <= 431, 2000));
		assertTrue(WaitFor(() -> {
			CTWAudioClip theClip = (CTWAudioClip)Get(theElmo, "itsNewSillySound");
			return theClip != null && theClip.IsLoaded();
		}, 5000));
		assertTrue(WaitFor(() -> theElmo.itsState != STATE_button, 10000));
		itsRun.Click(25, 25);
		assertTrue(WaitFor(() -> Get(theElmo, "itsSillySound") != null, 2000));
	}

	@Test
	public void FrameSoundsReachThePlayer() throws Exception
	{
		ElmoSprite theElmo = Start();
		StopLoop();
		theElmo.Reset();
		theElmo.PushAnim(ElmoSprite.giggle);
		PlayQueue(theElmo);
		// giggle's middle frame carries cast member 430, giggle.au
		assertEquals(430, LastSound());
		CTWAudioClip theGiggle = ((CTWAudioClip[])Get(CTWAudioClip.class, "theirSoundData"))[430];
		assertNotNull(Get(theGiggle, "itsCurrentlyPlaying"));
	}
}
