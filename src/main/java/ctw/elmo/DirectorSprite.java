/*
 * Turns loaded frame data into a sprite that can be routed and played. BuildCache splits labelled
 * frames into anims that end at an all-empty frame, and BuildTransitionTable finds, for each pair
 * of neutral (text cast) frames, a chain of anims that links them. PushAnim and PushAnimToNeutral
 * append anim headers and frame ranges to itsQueue so each anim starts at the neutral where the
 * previous one ended. PushUberscript expands scripted labels into such pushes, and Reset empties
 * the queue while remembering where the sprite stopped. PopFrame takes one frame per tick and sets
 * hold counts, the pending sound and the sprite bounds, then DrawFrame composes that frame, paints
 * it and plays the sound. NewState and Update drive a subclass's MuppetStateDispatch, and
 * DrawFrame asserts that at least one frame has been popped.
 */
package ctw.elmo;

import ctw.util.CTWAudioClip;
import ctw.util.CTWQueue;
import ctw.util.CTWUtil;
import ctw.util.StateChoice;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.Stack;

/**
 * Animates a sprite from frame data: labels become anims, anims that join two neutral frames
 * become routes, and a queue of frames is drawn one at a time. Text cast members mark the neutrals.
 */
public abstract class DirectorSprite extends DirectorData implements ImageObserver {
    public DirectorSprite(String dictionaryName, MuppetEngine applet) throws IOException {
        Load(dictionaryName, applet);

        itsParentApplet = applet;
        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("building cache");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("building cache");
        }
        // BuildCache reads itsRawAnimList, itsCastMember and itsScriptIndex, so they must be set
        // by now. BuildTransitionTable needs the start and end neutrals BuildCache stores in
        // itsAnimInfo, so these two calls keep this order.
        BuildCache();
        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("building THE transition table");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("building THE transition table");
        }
        BuildTransitionTable();
        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("done building transition table");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("done building transition table");
        }
        
        // Both off-screen buffers take the applet's size at construction. DrawFrame copies the
        // background buffer into the mix buffer every frame, so whatever is painted into the
        // background persists while the sprite is redrawn from scratch.
        itsMixBuffer = itsParentApplet.createImage( itsParentApplet.size().width, itsParentApplet.size().height );
        itsMixGraphics = itsMixBuffer.getGraphics();
        itsMixGraphics.setColor( itsParentApplet.itsBackgroundColor );

        itsBackgroundBuffer = itsParentApplet.createImage(
            itsParentApplet.size().width, itsParentApplet.size().height );
        itsBackgroundGraphics = itsBackgroundBuffer.getGraphics();
        itsBackgroundGraphics.setColor(this.itsParentApplet.itsBackgroundColor);
        // The background starts as a plain fill; DrawFrame later adds the buttons and credits to
        // it.
        itsBackgroundGraphics.fillRect(0,0,itsParentApplet.size().width, itsParentApplet.size().height);

        itsQueue = new CTWQueue();
        itsSpriteBounds = new Rectangle();
        itsNewSpriteBounds = new Rectangle();

        // Slots hold recent sound cast numbers, newest first, and -1 marks an empty slot, which
        // Reset's check skips.
        itsAudioPlayHistory = new int[AUDIO_PLAY_HISTORY_SIZE];
        for(int i=0; i<AUDIO_PLAY_HISTORY_SIZE; i++) itsAudioPlayHistory[i] = -1;

        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("preloading sounds");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("preloading sounds");
        }
        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("done initing sprite");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("done initing sprite");
        }
        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("about to init sound");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("about to init sound");
        }
        // Passes the cast count and the per-cast sound names; DrawFrame later plays a sound by its
        // cast number through CTWAudioClip.Play.
        CTWAudioClip.Init(itsParentApplet, itsNumCastMembers, itsCastSoundName);
        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("done initing audio clip");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("done initing audio clip");
        }
    }

    /**
     * Rebuilds the button and credit images on every call and lays the first three buttons down
     * the left edge. The random button keeps y equal to the margin, so it sits in the top-left
     * corner. DrawFrame calls this only once the first button's image source is ready.
     */
    protected void SetupButtons()
    {
        // Buttons spread over the top ten elevenths of the stage height; for example, a height of
        // 440 gives bottom = 400.
        int bottom = MuppetEngine.theirBounds.height*10/11;

        itsButtonImage = new FilmstripImage[cNumButtons];
        itsButtonLocation = new Rectangle[cNumButtons];

        for(int i=0; i<cNumButtons; i++) {
            itsButtonImage[i] = new FilmstripImage(theirButtonCast[i], itsParentApplet.itsFilmstripImageLoader);
            itsButtonLocation[i] = new Rectangle(itsButtonMargin, itsButtonMargin, itsButtonImage[i].itsWidth, 
                itsButtonImage[i].itsHeight);

        }

        for (int i = 0; i < itsCreditImage.length; i++)
        {
        	// Credit images come from consecutive cast members starting at 387, one per slot of
        	// itsCreditImage.
        	itsCreditImage[i] = new FilmstripImage(387 + i, itsParentApplet.itsFilmstripImageLoader);
        }

        // Example with bottom 400, a phone image 40 high, margin 5 and bottom margin 7: book y =
        // 360/3 - 12 = 108, crayons y = 720/3 - 12 = 228 (the multiply comes before the divide),
        // and phone y = 400 - 40 - 12 = 348. All three positions use the phone image's height.
        itsButtonLocation[cButton_book].y = (bottom - (itsButtonLocation[cButton_phone].height))/3 - itsButtonMargin - itsBottomMargin;
        itsButtonLocation[cButton_crayons].y = 2 * (bottom - (itsButtonLocation[cButton_phone].height))/3 -
            itsButtonMargin - itsBottomMargin;
        itsButtonLocation[cButton_phone].y = bottom - itsButtonLocation[cButton_phone].height - itsButtonMargin - itsBottomMargin;
    }

    /**
     * Calls GetTransition on every ordered pair of neutrals only for its asserts. These check that
     * each multi-step route leaves the start neutral and arrives at the end neutral. Pairs without
     * a route, including each neutral paired with itself, return null and check nothing.
     */
    private void AssertTransitionTable()
    {
        int numNeutrals = itsNeutralLookup.length;
        for(int startNeutralI=0; startNeutralI<numNeutrals; startNeutralI++) {
            for(int endNeutralI=0; endNeutralI<numNeutrals; endNeutralI++) {
                GetTransition(itsNeutralLookup[startNeutralI], itsNeutralLookup[endNeutralI]);
            }
        }
    }

    /**
     * Fills one layer of missing routes by joining two known routes through a middle neutral.
     * Pairs are visited with start below end, and each new route is written into both cells at
     * once, so a route made early in a pass can be a leg for later pairs in the same pass. Returns
     * false when any route was added, which makes BuildTransitionTable run another pass; true
     * means a full pass found nothing new.
     */
    private boolean LayerTransitionTable(int maxLimit)
    {
        boolean done = true;
        int numNeutrals = itsNeutralLookup.length;
        for(int startNeutralI=0; startNeutralI<numNeutrals; startNeutralI++) {
            for(int endNeutralI=startNeutralI+1; endNeutralI<numNeutrals; endNeutralI++) {
                if(itsTransitionTable[startNeutralI][endNeutralI] == null) {
                    boolean foundTransition = false;
                    // The accepted length starts at maxLimit and rises by one up to the longest
                    // combined length seen, so the chosen middle has the smallest combined Count.
                    // Ties go to the lowest index, and any total at or under maxLimit counts as
                    // shortest. With maxLimit 2, legs of 1 and 1 are taken at once; if the only
                    // candidate has legs 2 and 3, the limit climbs 3, 4, 5 before taking it. With
                    // no candidate the loop runs once and leaves the pair null.
                    int maxEstimatedLength = maxLimit;
                    for(int limit=maxLimit; !foundTransition && (limit<=maxEstimatedLength); limit++) {
                        for(int midNeutralI=0; !foundTransition && (midNeutralI<numNeutrals); midNeutralI++) {
                            if(midNeutralI != startNeutralI && midNeutralI != endNeutralI) {
                                if(itsTransitionTable[startNeutralI][midNeutralI] != null &&
                                    itsTransitionTable[midNeutralI][endNeutralI] != null) {
                                    int estimatedLength = itsTransitionTable[startNeutralI][midNeutralI].Count() +
                                        itsTransitionTable[midNeutralI][endNeutralI].Count();
                                    if(estimatedLength > maxEstimatedLength) maxEstimatedLength = estimatedLength;
                                    if(estimatedLength <= limit) {
                                        // These two calls run the endpoint asserts on each leg
                                        // before joining; the two calls after the join run them on
                                        // the new routes.
                                        GetTransition(itsNeutralLookup[startNeutralI], itsNeutralLookup[midNeutralI]);
                                        GetTransition(itsNeutralLookup[midNeutralI], itsNeutralLookup[endNeutralI]);
                                        // Both cells are built from the same two legs: the
                                        // start-to-end cell with the flag true and the mirrored
                                        // end-to-start cell with false. Filling both keeps later
                                        // passes from treating the pair as missing from either
                                        // side.
                                        itsTransitionTable[startNeutralI][endNeutralI] = new TransitionValue(
                                            itsTransitionTable[startNeutralI][midNeutralI],
                                            itsTransitionTable[midNeutralI][endNeutralI], true);
                                        itsTransitionTable[endNeutralI][startNeutralI] =
                                            new TransitionValue(itsTransitionTable[startNeutralI][midNeutralI],
                                            itsTransitionTable[midNeutralI][endNeutralI], false);
                                        GetTransition(itsNeutralLookup[startNeutralI], itsNeutralLookup[endNeutralI]);
                                        GetTransition(itsNeutralLookup[endNeutralI], itsNeutralLookup[startNeutralI]);
                                        done = false;
                                        foundTransition = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return done;
    }

    /**
     * Numbers the neutrals, seeds the table with single anims, then layers longer routes until a
     * pass adds nothing, asserting consistency before and after layering.
     */
    private void BuildTransitionTable() {
        int numNeutrals;
        int startNeutralI, endNeutralI, curNeutralI;
        int animNum;
        String message;

        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("TT step 1");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("TT step 1");
        }
        // Neutrals are exactly the text cast members; for example, if cast members 3, 8 and 12 are
        // text, numNeutrals is 3.
        numNeutrals = 0;
        for(int i=0; i<itsNumCastMembers; i++) if(itsCastType[i] == CAST_text) numNeutrals++;


        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("TT step 2");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("TT step 2");
        }
        // itsNeutralILookup maps a cast number to its neutral index, or -1 for non-text, and
        // itsNeutralLookup maps back. In the example above, itsNeutralLookup = {3, 8, 12} and
        // itsNeutralILookup[8] = 1. Table cells are addressed by neutral index, not cast number.
        itsNeutralILookup = new int[itsNumCastMembers];
        for(int i=0; i<itsNumCastMembers; i++) itsNeutralILookup[i] = -1;
        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("TT step 3");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("TT step 3");
        }
        itsNeutralLookup = new int[numNeutrals];
        curNeutralI = 0;
        for(int i=0; i<itsNumCastMembers; i++)
            if(itsCastType[i] == CAST_text) {
                itsNeutralLookup[curNeutralI] = i;
                itsNeutralILookup[i] = curNeutralI;
                ++curNeutralI;
            }
        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("TT step 4 _ ben _");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("TT step 4 _ ben _");
        }
        message = "there are " + curNeutralI + " neutral frame _ ben _ ben _";
        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println(message);
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus(message);
        }
        itsTransitionTable = new TransitionValue[curNeutralI][curNeutralI];

        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("TT step 4a");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("TT step 4a");
        }

        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("TT step 5");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("TT step 5");
        }
        // First pass: each transition-capable anim joining two different neutrals fills its
        // start-to-end cell with its positive index, and the first anim found for a cell keeps it.
        for(animNum=0; animNum<itsNumAnims; animNum++) {
            if((itsAnimInfo[animNum].startNeutral != itsAnimInfo[animNum].endNeutral) &&
                itsAnimInfo[animNum].canBeTransition) {
                startNeutralI = itsNeutralILookup[itsAnimInfo[animNum].startNeutral];
                endNeutralI = itsNeutralILookup[itsAnimInfo[animNum].endNeutral];
                CTWUtil.assert_(((startNeutralI >= 0) && (startNeutralI < numNeutrals)));
                CTWUtil.assert_(((endNeutralI >= 0) && (endNeutralI < numNeutrals)));
                CTWUtil.assert_(startNeutralI != endNeutralI);
                if(itsTransitionTable[startNeutralI][endNeutralI] == null) {
                    itsTransitionTable[startNeutralI][endNeutralI] = new TransitionValue(animNum);
                }
            }
        }

        // Second pass: the same anims played backwards fill the end-to-start cell with a negated
        // index. Running after the first pass means an anim that plays forward in that direction
        // always holds the cell ahead of a reversed one. PushAnimToNeutral reads the sign to
        // choose the direction.
        for(animNum=0; animNum<itsNumAnims; animNum++) {
            if((itsAnimInfo[animNum].startNeutral != itsAnimInfo[animNum].endNeutral) &&
                itsAnimInfo[animNum].canBeTransition) {
                startNeutralI = itsNeutralILookup[itsAnimInfo[animNum].startNeutral];
                endNeutralI = itsNeutralILookup[itsAnimInfo[animNum].endNeutral];
                CTWUtil.assert_(((startNeutralI >= 0) && (startNeutralI < numNeutrals)));
                CTWUtil.assert_(((endNeutralI >= 0) && (endNeutralI < numNeutrals)));
                CTWUtil.assert_(startNeutralI != endNeutralI);
                if(itsTransitionTable[endNeutralI][startNeutralI] == null) {
                    itsTransitionTable[endNeutralI][startNeutralI] = new TransitionValue(-animNum);
                }
            }
        }

        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("aobut to assert TT");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("aobut to assert TT");
        }
        // The first check covers the single-anim routes. Layering passes then repeat, each
        // starting at limit 2, until one adds nothing, because each new route can make further
        // two-leg joins possible.
        AssertTransitionTable();
        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("aobut to layer TT");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("aobut to layer TT");
        }
        while(LayerTransitionTable(2) ==  false);
        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println("done layering TT");
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus("done layering TT");
        }
        AssertTransitionTable();
    }

    /**
     * Builds one AnimInfo per label in itsRawAnimList. A label frame with no positive cast member
     * in any channel but with a script becomes an uberscript. Otherwise the anim runs from the
     * label frame to the frame before the next all-empty frame, and its neutrals are the channel-0
     * cast members at those two frames.
     */
    private void BuildCache() {
        int i;
        int j;
        itsNumAnims = 0;
        itsNumAnims = itsRawAnimList.length;
        itsAnimInfo = new AnimInfo[itsRawAnimList.length];
        for(i = 0; i < itsRawAnimList.length; i++) {
            itsAnimInfo[i] = new AnimInfo();
            itsAnimInfo[i].startFrame = itsRawAnimList[i];
            itsAnimInfo[i].startNeutral = itsCastMember[itsAnimInfo[i].startFrame][0];
            itsAnimInfo[i].canBeTransition = itsCanBeTransition[i];
            itsAnimInfo[i].isUberscript = false;

            // Finds the first channel holding a positive cast member; j reaching the channel count
            // means the label frame is empty.
            for(j=0; (j<itsCastMember[itsAnimInfo[i].startFrame].length) && (itsCastMember[itsRawAnimList[i]][j] <= 0);
                j++);
            if((j == itsCastMember[itsAnimInfo[i].startFrame].length) && (itsScriptIndex[itsRawAnimList[i]] > 0)) {
                itsAnimInfo[i].isUberscript = true;
                itsAnimInfo[i].canBeTransition = false;
            }
            else {
                String message;
                if(itsCastType[itsAnimInfo[i].startNeutral] != CAST_text) {
                    message = "ERROR:  label index " + i + " at frame " + itsRawAnimList[i] +
                        " not at start of anim -- or missing neutral frame";
                    MuppetEngine.AdvanceGasGauge();
                    if(CTWUtil.theirWantDebugInfo) {
                        System.out.println(message);
                        if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus(message);
                    }
                }
                CTWUtil.assert_((itsCastType[itsAnimInfo[i].startNeutral] == CAST_text) ||
                    (itsCastType[itsAnimInfo[i].startNeutral] == CAST_empty));

                // Example: a label at frame 40 whose frames 40 to 59 have content and whose frame
                // 60 is all empty gets endFrame 59, with endNeutral taken from channel 0 of frame
                // 59.
                for(j=itsRawAnimList[i]; j<=itsMaxFrameNum; j++) {
                    int k;
                    for(k=0; (k<itsCastMember[itsAnimInfo[i].startFrame].length) && (itsCastMember[j][k] <= 0);
                        k++);
                    // The label frame's channel count is used as the width for every scanned
                    // frame.
                    if(k == itsCastMember[itsAnimInfo[i].startFrame].length) {
                        itsAnimInfo[i].endFrame = j-1;
                        itsAnimInfo[i].endNeutral = itsCastMember[itsAnimInfo[i].endFrame][0];
                        CTWUtil.assert_((itsCastType[itsAnimInfo[i].endNeutral] == CAST_text) ||
                            (itsCastType[itsAnimInfo[i].endNeutral] == CAST_empty));
                        break;
                    }
                }
            }

        }
        // If the last label's anim met no empty frame and its endNeutral is still 0, it is closed
        // at itsMaxFrameNum with the neutral found there. Only the last label is checked this way.
        if(itsAnimInfo[i-1].endNeutral == 0) {
            itsAnimInfo[i-1].endFrame = itsMaxFrameNum;
            itsAnimInfo[i-1].endNeutral = itsCastMember[itsMaxFrameNum][0];
            CTWUtil.assert_(itsCastType[itsAnimInfo[i-1].endNeutral] == CAST_text);
        }
        CTWUtil.assert_((i == itsNumAnims));
    }

    /**
     * Returns the index of the button under a pending mouse press, matching the cButton_
     * constants. Returns -1 before SetupButtons has run, when no press is pending, or when the
     * press missed every button. The press is cleared only on a hit, so a miss stays pending.
     */
    public int CheckActivityButtonPressed()
    {
        if ((itsButtonLocation == null)	|| (itsButtonLocation[0] == null))
        {
            return -1;
        }
        if (itsParentApplet.HasMouseBeenPressed())
        {
            Point clickLoc = itsParentApplet.MouseBeenPressedLoc();
            for (int i = 0; i < cNumButtons; i++)
            {
                if (itsButtonLocation[i].inside(clickLoc.x, clickLoc.y))
                {
                    itsParentApplet.ClearMouseBeenPressed();
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Composes the frame off-screen from the background, then the bitmap cast members of every
     * channel, then overlays. It is copied to g in one drawImage. The sound picked by the last
     * PopFrame is also played here, once.
     */
    public synchronized void DrawFrame( Graphics g, boolean forceFullPaint )
    {
        CTWUtil.assert_((itsNewSpriteBounds != null));
        Rectangle area = itsNewSpriteBounds.union(itsSpriteBounds);

        if( itsMixBuffer == null ) return;
        // The first draw always repaints in full, so the button layout is tried on the very first
        // frame.
        if( itsFirstTimeDraw )
        {
            itsFirstTimeDraw = false;
            forceFullPaint = true;
        }

        // Buttons and credits are painted into the background buffer, so every later frame shows
        // them. The work waits until the first button's image source is ready and then repeats
        // only on forced full paints.
        if ((forceFullPaint || !itsButtonsDrawn) &&
            (itsParentApplet.itsFilmstripImageLoader.IsSourceReady(theirButtonCast[0])))
        {
            SetupButtons();
            for (int i = 0; i < cNumButtons; i++)
            {
                itsButtonImage[i].Draw(itsBackgroundGraphics.create(), itsButtonLocation[i].x,
                    itsButtonLocation[i].y, null);
            }
            
            int totalWidth, startX, i;
            totalWidth = 0;
            for (i = 0; i < itsCreditImage.length; i++)
            {
                totalWidth += itsCreditImage[i].itsWidth;
            }
            
            // Centres the credits in one row at the stage bottom; for example, widths 100, 150 and
            // 100 on a 640-wide stage give totalWidth 350 and x positions 145, 245 and 395.
            startX = (MuppetEngine.theirBounds.width - totalWidth) / 2;
            for (i = 0; i < itsCreditImage.length; i++)
            {
            	itsCreditImage[i].Draw(itsBackgroundGraphics.create(), startX, MuppetEngine.theirBounds.height-itsCreditImage[i].itsHeight, null);
                startX += itsCreditImage[i].itsWidth;
            }
            
            itsBackgroundGraphics.setColor(itsLineColor);
            itsButtonsDrawn = true;
            forceFullPaint = true;
        }

        boolean clipped = true;
        CTWUtil.assert_((itsMixGraphics != null));
        CTWUtil.assert_(itsCurFrameIndex>0);
        CTWUtil.assert_(itsCurFrameIndex<=itsMaxFrameNum);
        // Starting from the background on each frame erases the sprite's last position without
        // tracking its old area.
        itsMixGraphics.drawImage(itsBackgroundBuffer, 0, 0, null);
        CTWUtil.assert_((itsCastMember[itsCurFrameIndex].length == itsNumChannels));
        // Channels are drawn in order, so higher channels cover lower ones. Only positive bitmap
        // cast members are drawn, which skips text neutrals and sounds.
        for(int channelNum=0; channelNum < itsCastMember[itsCurFrameIndex].length; channelNum++) {
            int castMember = itsCastMember[itsCurFrameIndex][channelNum];
            if((castMember > 0) && (itsCastType[castMember] == CAST_bitmap)) {

                // Each image keeps its offset within the frame's authored bounds but moves with
                // the sprite. For example, a cast member at x 120 in a frame whose bounds start at
                // x 100, with the sprite at x 300, lands at 320.
                int boundsTopLeftX = itsCastBounds[itsCurFrameIndex][channelNum].x -
                    itsBounds[itsCurFrameIndex].x;
                int boundsTopLeftY = itsCastBounds[itsCurFrameIndex][channelNum].y -
                    itsBounds[itsCurFrameIndex].y;
                int imageTopLeftX = itsNewSpriteBounds.x + boundsTopLeftX;
                int imageTopLeftY = itsNewSpriteBounds.y + boundsTopLeftY;

                itsParentApplet.itsFilmstripImageLoader.Draw( itsMixGraphics.create(), castMember, imageTopLeftX, imageTopLeftY );
            }
        }

        // Subclass overlays go on top of the sprite, drawn on a fresh Graphics copy of the mix
        // buffer.
        DrawOverlays( itsMixGraphics.create(), itsCurFrameIndex );

        if(itsMixBuffer != null) {

            if((CTWUtil.theirWantDebugInfo) && itsState >= 0) {
                itsMixGraphics.setColor(Color.black);

                itsMixGraphics.drawString( "Frame Rate:  " +
                    new Integer( itsParentApplet.CheckFrameRate() ).toString(), 0, 40 );

                itsMixGraphics.setColor( itsParentApplet.itsBackgroundColor );
            }

            if (!clipped)
            {
                g.clipRect(area.x,area.y,area.width,area.height);
            }
            g.drawImage(itsMixBuffer,0,0,null);
        }
        // Records where the sprite was drawn for the next call.
        itsSpriteBounds.reshape(itsNewSpriteBounds.x, itsNewSpriteBounds.y,
            itsNewSpriteBounds.width, itsNewSpriteBounds.height);

        // The sound chosen by PlaySoundInFrame plays once and is then cleared, which lets
        // PlaySoundInFrame's assert pass when a later frame carries a sound.
        if(this.itsSoundToPlay >= 0) {
            int soundToPlay = itsSoundToPlay;
            String message = "--------> ----->  --->   -> Playing sound:  " + itsCastSoundName[soundToPlay];
            MuppetEngine.AdvanceGasGauge();
            if(CTWUtil.theirWantDebugInfo) {
                System.out.println(message);
                if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus(message);
            }
            CTWAudioClip.Play(soundToPlay);
            this.itsSoundToPlay = -1;
        }
    }

    /**
     * Empty hook that DrawFrame calls after the sprite's bitmaps, with the mix-buffer Graphics and
     * the current frame; subclasses override it to paint extras.
     */
    public void DrawOverlays( Graphics g, int frame )
    {
    }

    /**
     * Shifts r by the change in the authored bounds origin between the two frames and takes the
     * new frame's size, so the sprite follows the motion drawn into the frames. Example: old
     * bounds at (100, 50), new bounds at (110, 40), r at (300, 200) moves to (310, 190).
     */
    public void MoveRect(Rectangle r, int oldFrame, int newFrame)
    {
        CTWUtil.assert_(oldFrame>0 && oldFrame<=itsMaxFrameNum);
        CTWUtil.assert_(newFrame>0 && newFrame<=itsMaxFrameNum);

        CTWUtil.assert_(itsBounds[oldFrame] != null);
        CTWUtil.assert_(itsBounds[newFrame] != null);

        r.move(r.x+itsBounds[newFrame].x-itsBounds[oldFrame].x,
            r.y+itsBounds[newFrame].y-itsBounds[oldFrame].y);
        r.width = itsBounds[newFrame].width;
        r.height = itsBounds[newFrame].height;
    }

    /**
     * Gives r the new frame's size while keeping its centre; PopFrame uses this whenever a header
     * starts another anim. Example: r = (300, 200, 40, 60) has centre (320, 230), and a new frame
     * of 20 by 30 makes r = (310, 215, 20, 30).
     */
    public void MoveRectCenter(Rectangle r, int oldFrame, int newFrame)
    {
        CTWUtil.assert_((r != null));
        CTWUtil.assert_((oldFrame >= 0) && (oldFrame < itsBounds.length));
        CTWUtil.assert_((newFrame >= 0) && (newFrame < itsBounds.length));
        CTWUtil.assert_((itsBounds[oldFrame] != null));
        CTWUtil.assert_((itsBounds[newFrame] != null));

        Rectangle old = new Rectangle(r.x, r.y, r.width, r.height);

        CTWUtil.assert_(oldFrame>0 && oldFrame<=itsMaxFrameNum);
        CTWUtil.assert_(newFrame>0 && newFrame<=itsMaxFrameNum);
        r.reshape(itsBounds[newFrame].x, itsBounds[newFrame].y,
            itsBounds[newFrame].width, itsBounds[newFrame].height);

        r.x = old.x + old.width / 2  - r.width / 2;
        r.y = old.y + old.height / 2  - r.height / 2;
    }

    /**
     * Returns the route between two neutrals given as cast numbers, or null when either one is 0
     * or below or no route exists. Both must be text cast members. For routes of more than one
     * step it asserts the ends line up. A positive step plays forward, so its startNeutral must
     * match; a negative step plays backward, so its endNeutral is where it begins.
     */
    private TransitionValue GetTransition(int startNeutral, int endNeutral)
    {
        TransitionValue r;

        if((startNeutral <= 0) || (endNeutral <= 0)) return null;

        CTWUtil.assert_(((startNeutral > 0) && (startNeutral < itsNumCastMembers)));
        CTWUtil.assert_(((endNeutral > 0) && (endNeutral < itsNumCastMembers)));
        CTWUtil.assert_(((itsNeutralILookup[startNeutral] >= 0) &&
            (itsNeutralILookup[startNeutral] < itsNeutralLookup.length)));
        CTWUtil.assert_(((itsNeutralILookup[endNeutral] >= 0) &&
            (itsNeutralILookup[endNeutral] < itsNeutralLookup.length)));
        CTWUtil.assert_((itsCastType[startNeutral] == CAST_text));
        CTWUtil.assert_((itsCastType[endNeutral] == CAST_text));

        r = itsTransitionTable[itsNeutralILookup[startNeutral]][itsNeutralILookup[endNeutral]];

        if((r != null) && (r.Count() > 1)) {
            if(r.Index(0) > 0) {
                CTWUtil.assert_(itsAnimInfo[r.Index(0)].startNeutral == startNeutral);
            } else {
                CTWUtil.assert_(itsAnimInfo[-r.Index(0)].endNeutral == startNeutral);
            }

            if(r.Index(r.Count()-1) > 0) {
                CTWUtil.assert_(itsAnimInfo[r.Index(r.Count()-1)].endNeutral == endNeutral);
            } else {
                CTWUtil.assert_(itsAnimInfo[-r.Index(r.Count()-1)].startNeutral == endNeutral);
            }
        }
        return r;
    }

    /**
     * Queues frames that take the sprite from itsLastPushedNeutralIndex to endNeutral, updating
     * that field step by step. Returns true if it is already there or a route was queued, and
     * false if no route was found. A value of -1, set by Reset, means the sprite stopped inside an
     * anim joining two neutrals, so that anim is first run on or rewound to one of its ends.
     */
    public boolean PushAnimToNeutral(int endNeutral)
    {
        if(itsLastPushedNeutralIndex == endNeutral) return true;

        TransitionValue tv[] = new TransitionValue[2];
        if(itsLastPushedNeutralIndex == -1)
        {
            // Example: startFrame 100 and endFrame 139 give animLength 40.
            int animLength = itsAnimInfo[itsCurAnim].endFrame - itsAnimInfo[itsCurAnim].startFrame + 1;
            CTWUtil.assert_(itsAnimInfo[itsCurAnim].endFrame != itsAnimInfo[itsCurAnim].startFrame);
            // Transition anims, and any anim caught within its first ten frames, go to the end
            // whose onward route is shorter; other anims choose an end by how far they have
            // played.
            if(itsAnimInfo[itsCurAnim].canBeTransition || (itsNumFramesPlayedInCurAnim <= 10))
            {
                tv[0] = GetTransition(itsLPNeutralStartIndex, endNeutral);
                tv[1] = GetTransition(itsLPNeutralEndIndex, endNeutral);

                // i walks route lengths 0 to 19 and stops at the first length that either end's
                // route has, so the shorter route wins. If neither route is under 20 steps, or
                // neither exists, nothing is queued here and itsLastPushedNeutralIndex stays -1.
                int limit = 20;
                for(int i=0; i<limit; i++)
                {
                    if(tv[0] != null && tv[0].Count() == i && tv[1] != null && tv[1].Count() == i)
                    {
                        // On a tie, the anim goes back to where it began if under half has played,
                        // and otherwise on to where it was heading. For example, 15 of 40 frames
                        // played forward rewinds from the current frame to startFrame.
                        if(itsNumFramesPlayedInCurAnim < (animLength/2))
                        {
                            if(itsCurAnimDirection)
                            {
                                itsLastPushedNeutralIndex = itsLPNeutralStartIndex;
                                // The header's last value is the direction, 1 for forward and 0
                                // for backward, and the range runs from the current frame back to
                                // the anim's first frame.
                                itsQueue.push(ScriptVerbs.startAnim2, itsCurAnim, 0);
                                itsQueue.pushRange(itsCurFrameIndex, itsAnimInfo[itsCurAnim].startFrame);
                            }
                            else
                            {
                                itsLastPushedNeutralIndex = itsLPNeutralEndIndex;
                                itsQueue.push(ScriptVerbs.startAnim2, itsCurAnim, 1);
                                itsQueue.pushRange(itsCurFrameIndex, itsAnimInfo[itsCurAnim].endFrame);
                            }
                        }
                        else
                        {
                            if(itsCurAnimDirection)
                            {
                                itsLastPushedNeutralIndex = itsLPNeutralEndIndex;
                                itsQueue.push(ScriptVerbs.startAnim2, itsCurAnim, 1);
                                itsQueue.pushRange(itsCurFrameIndex, itsAnimInfo[itsCurAnim].endFrame);
                            }
                            else
                            {
                                itsLastPushedNeutralIndex = itsLPNeutralStartIndex;
                                itsQueue.push(ScriptVerbs.startAnim2, itsCurAnim, 0);
                                itsQueue.pushRange(itsCurFrameIndex, itsAnimInfo[itsCurAnim].startFrame);
                            }
                        }
                        break;
                    }
                    else
                    if(tv[0] != null && tv[0].Count() == i)
                    {
                        itsLastPushedNeutralIndex = itsLPNeutralStartIndex;
                        itsQueue.push(ScriptVerbs.startAnim2, itsCurAnim, 0);
                        itsQueue.pushRange(itsCurFrameIndex, itsAnimInfo[itsCurAnim].startFrame);
                        break;
                    }
                    else
                    if(tv[1] != null && tv[1].Count() == i)
                    {
                        itsLastPushedNeutralIndex = itsLPNeutralEndIndex;
                        itsQueue.push(ScriptVerbs.startAnim2, itsCurAnim, 1);
                        itsQueue.pushRange(itsCurFrameIndex, itsAnimInfo[itsCurAnim].endFrame);
                        break;
                    }
                }
            }
            else
            {
                // A non-transition anim more than ten frames in is rewound if under 4 frames have
                // played, run on if under 4 frames remain, and otherwise not queued, with routing
                // planned from its end neutral.
                if(itsNumFramesPlayedInCurAnim < 4)
                {
                    if(itsCurAnimDirection)
                    {
                        itsLastPushedNeutralIndex = itsLPNeutralStartIndex;
                        itsQueue.push(ScriptVerbs.startAnim2, itsCurAnim, 0);
                        itsQueue.pushRange(itsCurFrameIndex, itsAnimInfo[itsCurAnim].startFrame);
                    }
                    else
                    {
                        itsLastPushedNeutralIndex = itsLPNeutralEndIndex;
                        itsQueue.push(ScriptVerbs.startAnim2, itsCurAnim, 1);
                        itsQueue.pushRange(itsCurFrameIndex, itsAnimInfo[itsCurAnim].endFrame);
                    }
                }
                else
                if((animLength - itsNumFramesPlayedInCurAnim) < 4)
                {
                    if(itsCurAnimDirection)
                    {
                        itsLastPushedNeutralIndex = itsLPNeutralEndIndex;
                        itsQueue.push(ScriptVerbs.startAnim2, itsCurAnim, 1);
                        itsQueue.pushRange(itsCurFrameIndex, itsAnimInfo[itsCurAnim].endFrame);
                    }
                    else
                    {
                        itsLastPushedNeutralIndex = itsLPNeutralStartIndex;
                        itsQueue.push(ScriptVerbs.startAnim2, itsCurAnim, 0);
                        itsQueue.pushRange(itsCurFrameIndex, itsAnimInfo[itsCurAnim].startFrame);
                    }
                }
                else
                {
                    itsLastPushedNeutralIndex = itsLPNeutralEndIndex;
                }
            }
        }

        // From here on itsLastPushedNeutralIndex names a neutral, unless no end was chosen above
        // and it is still -1.
        if(itsLastPushedNeutralIndex == endNeutral) return true;

        TransitionValue r = GetTransition(itsLastPushedNeutralIndex, endNeutral);
        CTWUtil.assert_(((itsLastPushedNeutralIndex == 0) || (r != null)));

        if(r != null) {
            // Steps are read up to MAX_NUM_TRANSITIONS, and an index of 0 queues nothing. A
            // positive step is queued forward from its startFrame and ends on its endNeutral; a
            // negative one is queued backward from its endFrame and ends on its startNeutral.
            for(int i=0; i<TransitionValue.MAX_NUM_TRANSITIONS; i++) {
                int animI = r.Index(i);
                if(animI > 0) {
                    itsQueue.push(ScriptVerbs.startAnim2, animI, 1);
                    itsQueue.pushRange(itsAnimInfo[animI].startFrame, itsAnimInfo[animI].endFrame);
                    itsLastPushedNeutralIndex = itsAnimInfo[animI].endNeutral;
                } else if(animI < 0) {
                    animI = -animI;
                    itsQueue.push(ScriptVerbs.startAnim2, animI, 0);
                    itsQueue.pushRange(itsAnimInfo[animI].endFrame, itsAnimInfo[animI].startFrame);
                    itsLastPushedNeutralIndex = itsAnimInfo[animI].startNeutral;
                }
            }
            CTWUtil.assert_( (itsLastPushedNeutralIndex == endNeutral));
            return true;
        }
        return false;
    }

    /**
     * Plays forward the anim index that the StateChoice returns.
     */
    public boolean PushAnim(StateChoice animNamed)
    {
        return PushAnim(animNamed.GetChoice());
    }

    /**
     * Plays the anim forward.
     */
    public boolean PushAnim(int animNum)
    {
        return PushAnim(animNum, true);
    }

    /**
     * Queues an anim after routing to the neutral it must start from: its startNeutral when played
     * forward, its endNeutral when played backward. Afterwards itsLastPushedNeutralIndex is the
     * neutral it ends on, so the next push routes from there. Uberscript labels ignore direction
     * and expand their script instead. Every path returns true.
     */
    public boolean PushAnim(int animNum, boolean forward) {
        int script[];

        CTWUtil.assert_( (animNum >= 0) && (animNum < itsAnimInfo.length));
        if(itsAnimInfo[animNum].isUberscript) {
            int startFrame = itsAnimInfo[animNum].startFrame;
            int scriptNum = itsScriptIndex[startFrame];
            script = itsCastScript[scriptNum];
            CTWUtil.assert_(script != null);
            PushUberscript(script);
            return true;
        }
        if(forward) {
            PushAnimToNeutral(itsAnimInfo[animNum].startNeutral);
            itsQueue.push(ScriptVerbs.startAnim2, animNum, 1);
            itsQueue.pushRange(itsAnimInfo[animNum].startFrame, itsAnimInfo[animNum].endFrame);
            itsLastPushedNeutralIndex = itsAnimInfo[animNum].endNeutral;
        } else {
            PushAnimToNeutral(itsAnimInfo[animNum].endNeutral);
            itsQueue.push(ScriptVerbs.startAnim2, animNum, 0);
            itsQueue.pushRange(itsAnimInfo[animNum].endFrame, itsAnimInfo[animNum].startFrame);
            itsLastPushedNeutralIndex = itsAnimInfo[animNum].startNeutral;
        }
        return true;
    }

    /**
     * Reads a script of ints as verb codes followed by their operands. LoopMarker3 takes an anim's
     * start frame and a low and high count and pushes that anim once per value from low to high.
     * LoopMarkerChance4 does the same after a percent-chance roll. Repeat2 and EndRepeat0 bracket
     * a block that runs a random number of times, and any other value in an instruction position
     * is ignored.
     */
    protected void PushUberscript(int script[]) {
        Stack stackRepeatIndex = null;
        Stack stackRepeatCount = null;
        int i = 0;

        for(i=0; i<script.length; i++) {
            int instruction = script[i];
            switch(instruction) {
                case ScriptVerbs.LoopMarkerChance4:
                    {
                        int chanceOfIf;

                        chanceOfIf =  script[i+4];
                        CTWUtil.assert_((chanceOfIf >= 0) && (chanceOfIf <= 100));
                        // wantIf is 0 to 99, so a chance of 100 always passes and 0 never does;
                        // for example, a chance of 30 passes on rolls 0 to 29.
                        int wantIf = (int)(Math.random()*100);

                        if(!(wantIf < chanceOfIf)) {
                            // skip this instruction's operands
                            i += 4;
                            break;
                        }
                    }
                    // fall through and push the anim
                case ScriptVerbs.LoopMarker3:
                    i++;
                    int animStartNeutral, lowRepeatCount, highRepeatCount;

                    animStartNeutral = script[i];
                    i++;
                    lowRepeatCount = script[i];
                    i++;
                    highRepeatCount = script[i];

                    // Low and high may come in either order.
                    if(highRepeatCount < lowRepeatCount) {
                        int temp = highRepeatCount;
                        highRepeatCount = lowRepeatCount;
                        lowRepeatCount = temp;
                    }

                    int j;

                    // The first operand is matched against each anim's startFrame and replaced by
                    // that anim's index.
                    for(j=0; j<itsAnimInfo.length; j++) {
                        if(itsAnimInfo[j].startFrame == animStartNeutral) {
                            animStartNeutral = j;
                            break;
                        }
                    }
                    CTWUtil.assert_(j != itsAnimInfo.length);
                    // The anim is pushed high - low + 1 times: low 2 and high 4 push it three
                    // times, and equal bounds push it once.
                    for(j=lowRepeatCount; j<=highRepeatCount; j++)   // second param... repeat count
                    {
                        PushAnim(animStartNeutral);
                    }
                    // Steps past the chance operand, which LoopMarker3 lacks.
                    if(instruction == ScriptVerbs.LoopMarkerChance4) i++;

                    break;

                // Closes the innermost open Repeat2. With repeats left, it decrements the count
                // and jumps back to the saved index, and the loop's i++ then lands on the block's
                // first instruction; otherwise it drops the saved index and continues.
                case ScriptVerbs.EndRepeat0:
                    int repeatCount;

                    repeatCount = ((Integer)stackRepeatCount.pop()).intValue();
                    if(repeatCount > 0) {
                        stackRepeatCount.push(new Integer(repeatCount-1));
                        i = ((Integer)stackRepeatIndex.peek()).intValue();
                    } else {
                        stackRepeatIndex.pop();
                    }
                    break;

                // Example: a chosen count of 3 stores 2. The first two EndRepeat0s jump back,
                // storing 1 and then 0, and the third falls through, so the block runs three
                // times.
                case ScriptVerbs.Repeat2:
                    i++;
                    lowRepeatCount = script[i];
                    i++;
                    highRepeatCount = script[i];

                    if(highRepeatCount < lowRepeatCount) {
                        int temp = highRepeatCount;
                        highRepeatCount = lowRepeatCount;
                        lowRepeatCount = temp;
                    }

                    //Throw a dart as to how many times we should repeat...
                    int chosenRepeatCount = CTWUtil.Random(lowRepeatCount, highRepeatCount);
                    // A count of 0 skips the block. The scan counts nested Repeat2s so it stops at
                    // this block's own EndRepeat0, and i lands on it, so the loop's i++ resumes
                    // after it without touching the stacks.
                    if(chosenRepeatCount == 0) {
                        int increment;

                        increment = 0;
                        //Scan for the corresponding "end of repeat" and continue after that.
						for (j = i; j < script.length; j++) {
							if (script[j] == ScriptVerbs.Repeat2) {
								increment++;
							}
							if (script[j] == ScriptVerbs.EndRepeat0) {
								increment--;
								if (increment < 0) {
									i = j;
									break;
								}
							}
						}
						CTWUtil.assert_((increment == -1));
                        break;
                    }
                    // The stacks are created on the first Repeat2 that runs, so any EndRepeat0
                    // reached must have a running Repeat2 before it.
                    if((stackRepeatCount == null) || (stackRepeatIndex == null)) {
                        stackRepeatCount = new Stack();
                        stackRepeatIndex = new Stack();
                    }
                    //Remember where we're supposed to be... the first run through the block
                    // is under way, so chosenRepeatCount - 1 jumps back remain
                    stackRepeatIndex.push(new Integer(i));
                    stackRepeatCount.push(new Integer(chosenRepeatCount - 1));
                    break;

                // Hold frames and anim headers are not accepted as script instructions here.
                case ScriptVerbs.HoldFrame2:
                    CTWUtil.assert_(false);
                    break;

                case ScriptVerbs.startAnim2:
                    CTWUtil.assert_(false);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Empties the queue, cancels any hold, stops audio and sets up the state PushAnimToNeutral
     * plans from. Does nothing before the first anim has started.
     */
    public void Reset() {
        int i;
        String message;

        if(itsCurAnim == -1) return;
        // This loop only checks that each recorded sound is a sound cast member.
        for(i=0; i<AUDIO_PLAY_HISTORY_SIZE; i++) {
            if(itsAudioPlayHistory[i] >= 0) {
                CTWUtil.assert_(itsCastType[itsAudioPlayHistory[i]] == CAST_sound);
            }
        }
        CTWAudioClip.Stop();
        itsHoldFrameCount = 0;
        itsQueue.empty();
        CTWUtil.assert_(itsCurAnim >= 0 && itsCurAnim < itsNumAnims);
        message = "Resetting anim " + itsCurAnim;
        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo) {
            System.out.println(message);
            if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus(message);
        }
        // An anim joining two different neutrals leaves the sprite between them, so -1 marks that
        // case and both ends are kept. An anim that starts and ends on the same neutral lets
        // routing begin from that neutral directly.
        if(itsAnimInfo[itsCurAnim].startNeutral != itsAnimInfo[itsCurAnim].endNeutral)
        {
            itsLastPushedNeutralIndex = -1;
            itsLPNeutralStartIndex = itsAnimInfo[itsCurAnim].startNeutral;
            itsLPNeutralEndIndex = itsAnimInfo[itsCurAnim].endNeutral;
        }
        else
        {
            itsLastPushedNeutralIndex = itsAnimInfo[itsCurAnim].startNeutral;
        }
    }

    /**
     * Reports the current anim only while a valid anim and a state of 0 or more are set.
     */
    public void UpdateAppletStatusWindow() {
        String message;

        if(itsCurAnim >= 0 && itsCurAnim < itsNumAnims) {
            if(itsState < 0) return;
            message = "PLAYING " + itsCurAnim;
            MuppetEngine.AdvanceGasGauge();
            if(CTWUtil.theirWantDebugInfo) {
                System.out.println(message);
                if(CTWUtil.theirEngine != null) CTWUtil.theirEngine.showStatus(message);
            }
        }
    }

    /**
     * Advances to the next queued frame and reports whether frames remain. Headers met on the way
     * set the current anim, direction and start frame, reset the frame count, recentre the sprite
     * bounds and choose that frame's sound. A pending hold repeats the current frame instead. The
     * last frame in the queue is still made current, but false is returned.
     */
    public boolean PopFrame() {
        int nextFrame;
        int oldFrame = itsCurFrameIndex;

        if(itsQueue.remaining() == 0) return false;
        CTWUtil.assert_(itsQueue.remaining() > 0);

        if(itsHoldFrameCount > 0) {
            itsHoldFrameCount--;
            return true;
        }

        // Counted before any header is read; a header in this call sets the count back to 0, so
        // the first frame after it counts as 0.
        ++itsNumFramesPlayedInCurAnim;
        do {
            nextFrame = itsQueue.pop();
            CTWUtil.assert_((nextFrame != 0));
            if(nextFrame < 0) {
                switch(nextFrame) {
                    // A header is followed by the anim index, a direction flag and the first frame
                    // of its range. That first frame becomes current here, and the loop then pops
                    // the frame after it.
                    case ScriptVerbs.startAnim2:
                        itsCurAnim = itsQueue.pop();
                        itsCurAnimDirection = (itsQueue.pop() != 0);
                        UpdateAppletStatusWindow();
                        int animFirstFrame = itsQueue.pop();
                        CTWUtil.assert_((animFirstFrame > 0 && animFirstFrame <= itsMaxFrameNum));
                        itsCurFrameIndex = animFirstFrame;
                        PlaySoundInFrame();
                        // On the very first pop there is no previous frame, so the bounds are
                        // recentred from the new frame onto itself.
                        if(oldFrame == -1) {
                            oldFrame = itsCurFrameIndex;
                        }
                        itsNumFramesPlayedInCurAnim = 0;
                        MoveRectCenter(itsNewSpriteBounds, oldFrame, itsCurFrameIndex);
                        oldFrame = itsCurFrameIndex;
                        break;

                    default:
                        CTWUtil.assert_(false);
                        break;
                }
            }
		} while (nextFrame < 0);

        itsCurFrameIndex = nextFrame;
        // Only HoldFrame2 scripts are acted on here, and the hold count is scaled down from the
        // authored low and high values.
        if(itsScriptIndex[itsCurFrameIndex] > 0 &&
            itsScriptIndex[itsCurFrameIndex] < itsCastScript.length) {
            int maxHoldCount, minHoldCount;
            int lowHoldCount = 0;
            int highHoldCount = 0;

            CTWUtil.assert_(itsCurFrameIndex < itsScriptIndex.length);
            CTWUtil.assert_((itsScriptIndex[itsCurFrameIndex] > 0) && (itsScriptIndex[itsCurFrameIndex] < itsCastScript.length));

            int script[] = itsCastScript[itsScriptIndex[itsCurFrameIndex]];

            if(script != null && script[0] == ScriptVerbs.HoldFrame2) {
                lowHoldCount = script[1];
                highHoldCount = script[2];

                // Examples: high 20 gives 8 to 15 whatever low is; low 6 and high 12 give 2 to 4;
                // low 1 and high 3 give 0 and 1, which are raised to 1 and 1.
                if(highHoldCount > 15) {
                    minHoldCount = 8;
                    maxHoldCount = 15;
                }
                else
                if(highHoldCount > 10) {
                    minHoldCount = lowHoldCount/3;
                    maxHoldCount = highHoldCount/3;
                }
                else {
                    minHoldCount = lowHoldCount/2;
                    maxHoldCount = highHoldCount/2;
                }
                if(maxHoldCount == 0) maxHoldCount++;
                if(minHoldCount == 0) minHoldCount++;
                CTWUtil.assert_((maxHoldCount >= minHoldCount));
                itsHoldFrameCount = CTWUtil.Random(minHoldCount, maxHoldCount);
            }
        }
        // Chooses the sound for the frame just made current; a header read in this call has
        // already had its start frame's sound chosen.
        PlaySoundInFrame();
        CTWUtil.assert_((itsNewSpriteBounds != null));
        // Moves the bounds by the change from the previous frame to this one; after a header,
        // oldFrame is already the header's start frame.
        MoveRect(itsNewSpriteBounds, oldFrame, itsCurFrameIndex);

        if(itsQueue.remaining() == 0) return false;

        return true;
    }

    /**
     * Picks the current frame's sound from its two slots, treating 0 or less as empty and choosing
     * evenly when both are filled. The choice waits in itsSoundToPlay for DrawFrame and goes to
     * the front of the play history, dropping the oldest entry.
     */
    private void PlaySoundInFrame() {
        int soundIndex = -1;

        if((itsSoundIndex1[itsCurFrameIndex] > 0) && (itsSoundIndex2[itsCurFrameIndex] > 0))
        {
            soundIndex = ((Math.random() > .5) ? itsSoundIndex1[itsCurFrameIndex] :
                itsSoundIndex2[itsCurFrameIndex]);
        }
        else
        if(itsSoundIndex1[itsCurFrameIndex] > 0)
        {
            soundIndex = itsSoundIndex1[itsCurFrameIndex];
        }
        else
        if(itsSoundIndex2[itsCurFrameIndex] > 0)
        {
            soundIndex = itsSoundIndex2[itsCurFrameIndex];
        }

        if(soundIndex >= 0)
        {
            CTWUtil.assert_((itsSoundToPlay < 0));
            itsSoundToPlay = soundIndex;
            for(int i=AUDIO_PLAY_HISTORY_SIZE-1; i>0; i--)
            {
                itsAudioPlayHistory[i] = itsAudioPlayHistory[i-1];
            }
            itsAudioPlayHistory[0] = soundIndex;
        }
    }

    private void SkipQueueToMatchingEndRepeat() {
        int nextFrame, repeatCount;

        repeatCount = 0;

        do {
            nextFrame = itsQueue.pop();
            if(nextFrame == ScriptVerbs.Repeat2) {
                repeatCount++;
            }
            if(nextFrame == ScriptVerbs.EndRepeat0) {
                repeatCount--;
                if(repeatCount < 0) {
                    break;
                }
            }
        } while(itsQueue.remaining() > 0);

        CTWUtil.assert_(repeatCount == -1);
    }

    protected void StartPreloadingSounds() {
    }

    private void PreloadNextSound() {
    }

    /**
     * Returning true tells the image producer this observer still wants updates.
     */
    public boolean imageUpdate(Image image, int flags, int x, int y, int w, int h) {
        return true;
    }

    /**
     * Subclasses handle each state here, using itsTransitioningIn and itsTransitioningOut to tell
     * entry and exit calls from per-tick Update calls.
     */
    abstract void MuppetStateDispatch( int state );
    public void Update()        { MuppetStateDispatch( itsState ); }

    /**
     * Requires a state of 0 or more to be set already. The outermost call runs the old state's
     * handler with itsTransitioningOut set, then switches state and runs the new handler with
     * itsTransitioningIn set. A call made from inside a handler skips the exit step, and because
     * itsNextState is shared, a call made during the exit step replaces the outer call's target.
     */
    public void NewState( int state ) {
        CTWUtil.assert_(itsState >= 0);

        ++itsNestingCount;
        itsNextState = state;
        if(itsNestingCount == 1) {
            itsTransitioningOut = true;
            MuppetStateDispatch( itsState );
            itsTransitioningOut = false;
        }

        itsPrevState = itsState;
        itsState = itsNextState;
        itsTransitioningIn = true;
        MuppetStateDispatch( itsState );
        itsTransitioningIn = false;
        --itsNestingCount;

        UpdateAppletStatusWindow();
    }

    public  int GetLastPushedNeutralIndex() {
        return itsLastPushedNeutralIndex;
    }

    public  int GetCurAnim() {
        return itsCurAnim;
    }

// Data
    protected MuppetEngine itsParentApplet;

    /**
     * Number of labels, which equals itsAnimInfo's length after BuildCache.
     */
    protected int itsNumAnims;
    protected final int AUDIO_PLAY_HISTORY_SIZE = 5;
    protected AnimInfo[] itsAnimInfo;
    protected int[] itsAudioPlayHistory;
    /**
     * -1 when no sound is waiting for DrawFrame.
     */
    protected int itsSoundToPlay = -1;
    /**
     * Routes indexed [start][end] by neutral index. Each cell holds null or a TransitionValue
     * whose steps are anim indices, negative for backward play, and diagonal cells stay null.
     */
    public TransitionValue[][] itsTransitionTable;
    protected int itsNeutralLookup[];
    protected int itsNeutralILookup[];

    /**
     * A stream of ints: positive frame numbers, and negative verbs followed by their operands. The
     * Push methods fill it and PopFrame drains it.
     */
    protected CTWQueue itsQueue;
    protected CTWQueue itsQueueHold;


    protected Rectangle itsSpriteBounds;
    /**
     * itsSpriteBounds is where the sprite was last drawn; itsNewSpriteBounds is where the current
     * frame will be drawn, and PopFrame moves it.
     */
    protected Rectangle itsNewSpriteBounds;

    protected String itsCurLabel;
    protected int itsCurFrameIndex = -1;        // Currently loaded frame index
    /**
     * The neutral the queued frames will end on, or -1 after Reset stops inside an anim joining
     * two neutrals.
     */
    protected int itsLastPushedNeutralIndex;

    /**
     * The start and end neutrals of that interrupted anim, which are read only while
     * itsLastPushedNeutralIndex is -1.
     */
    protected int itsLPNeutralStartIndex;
    protected int itsLPNeutralEndIndex;

    /**
     * Frames shown since the last header, counting 0 on its first frame.
     */
    protected int itsNumFramesPlayedInCurAnim;

// (Standing alone) only ONE anim active at a time
    protected int itsCurAnim = -1;
    /**
     * True when the current anim plays forward, taken from the header's direction flag.
     */
    protected boolean itsCurAnimDirection;

    /**
     * Extra ticks for which PopFrame repeats the current frame.
     */
    protected int itsHoldFrameCount;

    protected Image itsMixBuffer;
    protected Image itsBackgroundBuffer;
    protected Graphics itsMixGraphics;
    protected Graphics itsBackgroundGraphics;
    
    /**
     * Forces a full paint on the first DrawFrame.
     */
    private boolean itsFirstTimeDraw = true;

    /**
     * Button indices into theirButtonCast and the layout arrays, also returned by
     * CheckActivityButtonPressed.
     */
    public static final int cButton_book = 0;
    public static final int cButton_phone = 1;
    public static final int cButton_crayons = 2;
    public static final int cButton_random = 3;
    public static final int cNumButtons = 4;
    private  FilmstripImage[] itsButtonImage;
    private  FilmstripImage[] itsCreditImage = new FilmstripImage[3];
    private  Rectangle[] itsButtonLocation;
    private  int itsButtonMargin = 5;
    private  int itsBottomMargin = 7;
    /**
     * Cast numbers of the button images in button-index order; DrawFrame waits for the first one's
     * image source.
     */
    static  final int[] theirButtonCast = { 356, 357, 355, 354 };
    private  int itsLineMargin = 20;
    private  int itsLineIndent = 30;
    /**
     * Left as the background pen colour after the buttons are painted.
     */
    private  Color itsLineColor = Color.lightGray;
    private  int itsLineThickness = 4;
    private  boolean itsButtonsDrawn = false;
    private  int itsSoundPreloadCount;
    private  int itsNumSoundsToPreload;
    private  int itsNumSoundsPreloaded;
    /**
     * -1 until a subclass sets a start state. NewState asserts it is 0 or more, and debug output
     * is skipped below 0.
     */
    protected int itsState = -1;
    protected int itsPrevState = -1;
    protected int itsNextState = -1;
    /**
     * Depth of NewState calls in progress, so only the outermost call runs the exit handler.
     */
    private int itsNestingCount;
    /**
     * Set only while NewState runs the entering or leaving handler.
     */
    protected boolean itsTransitioningIn;
    protected boolean itsTransitioningOut;
}
