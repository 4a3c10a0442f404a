/*
 * Runs a 3D car-combat driving game as an applet. start() reads parameters, queues images and
 * starts a thread whose run loop calls renderFrame about every 25 ms, adapting the view size to
 * the measured frame rate. renderFrame picks the loading, ready/menu, play, game-over or bonus
 * screen from state, then copies the off-screen canvas to the centre of the screen. Each play
 * frame updates the player, collisions, traffic, the helicopter chase, particles, checkpoints and
 * camera, renders through the renderer and draws HUD parts straight onto the applet with AWT
 * graphics. Every screen change goes through setState, which resets frame so each screen's frame
 * == 1 branch does its setup once. The Event-style input handlers only set flags and player
 * controls, which the frame loop reads.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.util.StringTokenizer;

import plutonium.genesis.Shape3D;

/**
 * Serves as the Applet whose getGraphics surface is drawn on and as the Runnable that drives the
 * game thread; parameters, images and the code base come from the host applet given to the
 * constructor.
 */
public class BurningMetalApplet extends Applet implements Runnable
{
   public final double unit = 1f;

   public final String empty="";
   public Thread thread;
   public final float depth=2000;
   public final int bonusLimit=500;
   public final float farLimit=20000;
   /**
    * Awarded on a perfect bonus run and shown under UNTOUCHED on the bonus screen.
    */
   public final int scoreLimit = 100000;
   /**
    * Points added each time the player passes a checkpoint marker.
    */
   public final int scoreStep = 5000;
   public final int fullHealth = 100;
   /**
    * Frame count that applyNitro writes to player.boostFrames; spawnWheelDust throws fire instead
    * of smoke while boostFrames is above zero.
    */
   public final int boostLength = 170;
   /**
    * Points for a pickup and for each time tick counted down on the bonus screen; a twentieth of
    * it, 100, is added for every 50 units the player travels.
    */
   public final int scoreBurst = 2000;
   /**
    * Points for every 2 health drained on the bonus screen once the time is used up.
    */
   public final int bonusPoints = 1000;
   public final float spanWidth = 8f;
   public final int cannonCap = 60;
   /**
    * Cannon ammo added per cannon pickup; cannonLimit caps the total, so three pickups reach the
    * cap from empty.
    */
   public final int cannonStep = 20;
   public final int cannonLimit = 60;
   /**
    * Cap on flamethrower ammo; each flamethrower pickup adds 60, and firing uses one unit per
    * frame.
    */
   public final int flameLimit = 180;
   public final int stateIdle = 0;
   public final int stateRun = 1;
   public final float cullDistance = 200; //remove objects this far behind the camera
   /**
    * Kept as floats; drawScores raises bestScore to score before showing both, and loadLevel
    * resets score only on level 1.
    */
   public float score, bestScore;

   public Image titleImage;
   /**
    * Built from the loaded images in loadGameAssets; effectsTex is the sheet that loadLevel cuts
    * every particle animation from, and each Vehicle receives it.
    */
   public PixelBuffer titleTex,effectsTex;
   public Image effectsImage;
   /**
    * blackTex goes on the exploding player's body, redTex flashes on wanted vehicles, and the two
    * button textures, cut from the felony sheet, show filled and empty bump slots beside the view.
    */
   public PixelBuffer blackTex, redTex, buttonTexA, buttonTexB;
   public Image felonyImage;
   public Image buttonImageA, buttonImageB;
   public Image iconsImage;
   public Image logoImage;
   /**
    * Indexed by the slot constants below; the gray arrays hold averaged-gray copies used for
    * unselected weapons and for the uncharged jump icon.
    */
   public PixelBuffer iconTextures[];
   public PixelBuffer iconTexturesGray[];
   public Image iconImages[];
   public Image iconImagesGray[];
   /**
    * Slot indices into the icon arrays; slotMissile holds the jumpjet icon drawn by drawJumpIcon.
    */
   public final int slotBase = 0;
   public final int slotCannon = 1;
   public final int slotFlame = 2;
   public final int slotMissile = 3;
   /**
    * The run loop keeps going until this is true.
    */
   public boolean quitting;
   /**
    * Frame-rate bounds: run shrinks the view below minFps and grows it above maxFps; drawGameHud
    * also advances the time bar once every minFps frames.
    */
   public int maxFps, minFps;
   /**
    * Set once the firing sound of the current burst has played, so the sound starts only once per
    * burst; keyDown clears it on a new press.
    */
   public boolean fireHeld;
   /**
    * Top-left corner of the 3D view on screen, recomputed by resize so the view stays centred.
    */
   public int viewX,viewY;
   public int screenW,screenH;
   /**
    * Off-screen frame buffer the renderer draws into; resize replaces it with a new one of the new
    * size.
    */
   public Canvas canvas;
   public int viewWidth,viewHeight;
   public int startWidth,startHeight;
   /**
    * scalePercent is the view size as a percent of startWidth × startHeight; setState stores it in
    * readyScale or playScale when leaving those states and restores the other on entry, so each
    * screen keeps its own size.
    */
   public float scalePercent,readyScale,playScale;
   public float halfViewWidth,halfViewHeight;
   /**
    * View size divided by the 640 × 480 reference space in which all 2D and projected coordinates
    * are written; 0.5 when the view is 320 × 240.
    */
   public float scaleXf,scaleYf;
   public Color borderColor;

   /**
    * Group 0 holds the images needed before play can start and group 1 the rest; runLoadingScreen
    * waits only on group 0.
    */
   public MediaTracker tracker;
   /**
    * Set at the end of loadGameAssets and cleared by start and destroy; mouse presses and play
    * keys are ignored until it is set.
    */
   public boolean ready;
   /**
    * Per-state frame counter: setState resets it to 0 and each screen increments it first, so
    * frame == 1 marks its setup frame.
    */
   public int frame;
   /**
    * While jumpHeld, runPlayScreen halves jumpPower before each upward push: starting from 2 the
    * pushes are 1, 0.5, 0.25 and so on, totalling less than 2; releasing the key or loading a
    * level restores 2.
    */
   public boolean jumpHeld;
   public float jumpPower;

   /**
    * One TextureLoader per image name, searched in order by loadTexture and polled by
    * hasAllLoaded.
    */
   public ObjectList textureLoaders;
   public int mouseX,mouseY;
   /**
    * Set by the input handlers and cleared by the screen that consumes them; setState clears
    * clickPending and enterPending but not keyPending.
    */
   public boolean clickPending,enterPending;
   public boolean keyPending;
   public char lastKey;
   /**
    * Current screen, one of the state constants below; read by renderFrame and the input handlers.
    */
   public int state;
   public final int stateTitle = 0;
   public final int stateReady = 1;
   public final int statePlay = 2;
   public final int stateGameOver = 3;
   public final int stateBonus = 4;
   /**
    * stateError makes the run loop return, which ends the game thread.
    */
   public final int stateError = 5;

   public boolean soundOn;
   public boolean musicOn;
   /**
    * Filled from audioLoader.samples by assetsReady on every call, so entries change from null to
    * loaded as downloading proceeds.
    */
   public AudioSample musicSamples[];
   public ModPlayer modPlayer;
   /**
    * Source of applet parameters, images, the code base and off-screen images.
    */
   public Applet host;
   public GameFrame gameFrame;

   public ParticleSystem enemyFlames; //enemy flamethrower particles
   public ParticleSystem splash; //thrown when a mine is dropped
   public ParticleSystem flashes; //muzzle flashes
   public ParticleSystem sparks; //shots hitting the ground
   public ParticleSystem pickupFlash; //pickup flash
   public ParticleSystem flames; //player flamethrower particles
   /**
    * loadLevel builds dust from the smoke frames of the effects sheet and smoke from its dust
    * frames.
    */
   public ParticleSystem dust;
   public ParticleSystem explosions;
   public ParticleSystem smoke;
   public ParticleSystem debris;
   public ParticleSystem waves;

   public Renderer renderer;
   /**
    * Player at index 0 followed by traffic; updateTraffic starts at index 1 and runPlayScreen
    * tests every pair for collisions.
    */
   public ObjectList vehicles;
   /**
    * Template meshes indexed by the model constants; spawnVehicle, spawnPickup and dropMine
    * duplicate them instead of using them directly.
    */
   public Mesh models[];
   public final String modelNames[]={ //order must match enumeration
      "camaro","auditt","cop","diplomat",
      "mustang","truck","van","helicopter","nitro","mine",
      "mortar","jump","machinegun","flamethrower"
   };
   public final String markerNames[]={"start","checkpoint","finish"};
   /**
    * Indices into modelNames and models; every index below modelHelicopter is a car, which
    * updateTraffic relies on when it picks a random model.
    */
   public final int modelCamaro=0,modelAuditt=1,modelCop=2,modelDiplomat=3,modelMustang=4,modelTruck=5,modelVan=6,modelHelicopter=7,modelNitro=8,modelMine=9
   ,modelMortar=10,modelJump=11,modelMachinegun=12,modelFlamethrower=13;
   //pickups dropped by destroyed vehicles without a weapon
   public final int spawnTypes[]={modelNitro,modelMachinegun,modelMachinegun,modelJump,modelJump,modelFlamethrower,modelFlamethrower};
   public final int modelCount=modelNames.length;
   /**
    * One sprite per character code from 32 to 126; codes below 32 stay null, so text drawn with
    * drawCenteredText or drawWorldText must stay within printable ASCII.
    */
   public PixelBuffer glyphs[]; //font
   /**
    * Floating world-space text labels made by spawnLabel, which drawGameHud draws and ages until
    * age reaches 1.
    */
   public ObjectList popups;
   public ObjectList debrisList; //burning debris from explosions
   public ObjectList bouncers; //pickups
   public ObjectList mines; //dropped mines
   public ShapeLoader shapeLoader;
   public AudioLoader audioLoader;
   public int flameBase,cannonBase,flameTip,cannonTip; //vertex ids of the weapon muzzles
   public boolean trainingMode,warnCivilians,paused,bonusDone,lockSize;
   /**
    * Copied into renderer.farClip by loadLevel; comes from parameter backClip, default 380.
    */
   public int backClip; //far clip distance
   /**
    * Extra milliseconds the run loop sleeps after each frame; 0 yields the thread instead.
    */
   public int sleepMs;
   /**
    * 0 shows the plain view, 1 the edge filter and 2 the emboss filter; the f key cycles through
    * them.
    */
   public int debugView;
   /**
    * Key codes indexed by the key* constants; start fills in defaults and the ready screen's key
    * mapping overwrites them in order.
    */
   public char keys[];
   public final int keyLeft=0,keyRight=1,keyAccel=2,keyBrake=3,keyFire=4,keyJump=5,keyNext=6;
   /**
    * Start, checkpoint and finish marker meshes in markerNames order; updateCheckpoints swaps
    * between them.
    */
   public Mesh markers[];
   /**
    * lastTime, fps and frameAccum measure the frame rate over blocks of 16 frames in run.
    */
   public long lastTime;
   public double fps;
   public double frameAccum;
   public ObjectList hudLines; //loading console lines
   public Image loadingImage;
   public Graphics loadingGraphics;
   public final int loadWidth = 480;
   public final int loadHeight = 270;
   public int bonusTotal; //points shown on the bonus screen
   /**
    * quitArmed is set by the first Quit selection so that only a second one exits; perfectRun
    * records full health on reaching the bonus screen.
    */
   public boolean perfectRun,menuOpen,keyMapping,quitArmed;
   /**
    * Dimming of the title picture: it rises by .05 per frame up to .5 while the menu or key
    * mapping is shown and falls to 0 otherwise; keyDown accepts Enter and Escape only above .3.
    */
   public float menuFade;
   public int menuIndex,keyIndex;
   public final String menuItems[] = {
      "New Game",
      "Training",
      "Customize controls",
      "Quit"
   };
   /**
    * Helicopter that chases the player once bumps reach 4; loadLevel rebuilds it.
    */
   public ChaseCamera chase;
   public boolean playerMoved;
   public boolean suddenDeath,nightMode,bonusFailed;
   public boolean helicopterActive;
   /**
    * Gray, blurred copy of the last play frame that the game-over screen fades towards; null
    * outside that screen.
    */
   public PixelBuffer blurBuffer;
   public RoadProfile road;
   public ObjectList layers;
   public Vehicle player;
   public int level;
   public final int startLives=2;
   /**
    * Distance between successive markers: one third of the road length less 20 rows.
    */
   public float finishZ;
   public Mesh finishMarker;
   /**
    * phaseIndex counts markers passed; parTime is the starting time budget and timeLeft what
    * remains, counted in time-bar ticks that drawGameHud decrements.
    */
   public int phaseIndex,parTime,timeLeft;
   public final int maxRounds=10;
   public boolean bonusLevel;
   /**
    * Last multiple of 50 units of player z that was scored, so each stretch scores only once.
    */
   public int lastYardStep;
   /**
    * Set by paint after it cleared the screen, making drawGameHud redraw the ammo icons and bump
    * slots.
    */
   public boolean dirty;
   public boolean steerRight,steerLeft,freeCamera,wireframe; //debug camera controls
   /**
    * Applet parameter names of the sound clips; the snd constants index this array and sounds in
    * the same order.
    */
   public final String soundParams[] = {"machinegun","collision1","collision2","explosion","cop","flamethrower","cannon","jump","checkpoint","pickup","speedup","chopper","horn"};
   public final int sndMachinegun = 0, sndCollision1 = 1, sndCollision2 = 2, sndExplosion = 3, sndCop = 4, sndFlame = 5
   ,sndCannon = 6,sndJump = 7,sndCheckpoint = 8,sndPickup = 9,sndSpeedup = 10,sndChopper = 11,sndHorn = 12;
   public AudioClip sounds[];
   public int musicIndex;
   public boolean musicStarted;
   public boolean redrawAll; //forces the HUD to be drawn again
   //vector variables for shared use
   public float labelX[],labelY[],labelZ[];
   /**
    * World units per glyph pixel for text placed in the 3D scene.
    */
   public final float charScale = .03f;
   public Font hudFont;

   /**
    * Returning true marks the event handled; entering the window changes no state.
    */
   public boolean mouseEnter(Event event,int x,int y)
   {
      return true;
   }

   /**
    * Moves mine splash particles and dropped mines, and sets off any mine that comes close enough
    * to the player. The first loop visits splash.count live particles: the inner loop skips dead
    * slots, so j stays inside the arrays only while count matches the number of live slots.
    */
   private void updateMines()
   {
      int particleCount = splash.count, j = 0;
      float minZ = renderer.camera.posZ - cullDistance;
      for (int i = 0; i < particleCount; i++)
      {
         for (;; j++)
         {
            if (splash.alive[j])
               break;
         }
         float z = splash.posZ[j];
         // Splash particles more than cullDistance behind the camera are killed; the rest fall
         // under gravity but never below one unit above the road.
         if (z < minZ)
         {
            splash.kill(j);
         } else
         {
            float x = splash.posX[j];
            float y = splash.posY[j];
            splash.posY[j] = Math.max(y + splash.velY[j], road.sampleHeight(x, z) + 1);
            splash.velY[j] -= Physics.gravity;
         }
         j++;
      }

      //dropped mines
      float xDist, yDist, zDist;
      float xPos = player.body.pivotX;
      float yPos = player.body.pivotY;
      float zPos = player.body.pivotZ;
      float minDist;
      // The trigger radius is twice the player's half-width, compared squared to avoid a square
      // root: with maxX 1.5 the radius is 3 and the threshold 9.
      minDist = 2 * player.body.maxX;
      minDist *= minDist;
      for (int i = 0; i < mines.size(); i++)
      {
         Mesh obj = (Mesh) mines.elements[i];
         // motionY is the mine's vertical velocity.
         obj.motionY -= Physics.gravity;
         // Clamping to road height plus maxY keeps the mine's lowest point on the surface, where
         // it stops falling.
         obj.pivotY = Math.max(obj.pivotY + obj.motionY, road.sampleHeight(obj.pivotX, obj.pivotZ) + obj.maxY);
         // Mines left more than cullDistance behind the camera are taken out of the renderer and
         // the list.
         if (obj.pivotZ < renderer.camera.posZ - cullDistance)
         {
            renderer.removeMesh(obj);
            mines.removeAt(i);
         }
         xDist = xPos - obj.pivotX;
         yDist = yPos - obj.pivotY;
         zDist = zPos - obj.pivotZ;
         // A hit costs the player 25 health, pushes the car upward by one unit per frame and
         // throws 10 pairs of dust and fire particles.
         if (xDist * xDist + yDist * yDist + zDist * zDist <= minDist)
         {
            playSound(sounds[sndExplosion]);
            renderer.removeMesh(obj);
            mines.removeAt(i);
            player.addVelocity(0, 1, 0);
            player.damage(25);
            spawnSparks(obj.pivotX, obj.pivotY, obj.pivotZ, 10);
         }
      }
   }

   /**
    * Starts the looping music track at index level. musicIndex is written first even when the
    * sample is still missing, so assetsReady calls this again once the sample arrives and
    * musicStarted is still false.
    */
   private void playTrack(int level)
   {
      musicIndex = level;
      if (!musicOn)
         return;
      // Only one music thread runs at a time; the previous one is stopped before a new one starts.
      if (modPlayer != null)
         modPlayer.stopThread();
      AudioSample sample = musicSamples[level];
      if (sample == null)
         return;
      modPlayer = new ModPlayer(sample);
      modPlayer.outputGain = 2;
      modPlayer.looping = true;
      modPlayer.startThread();
      musicStarted = true;
   }

   /**
    * Creates the audio loader once; later calls return at the guard. With music off musicFiles
    * stays null, and with sound off soundFiles stays null, so the loader fetches only the enabled
    * kinds. Called at frame 100 of the ready screen and on the first play frame, whichever comes
    * first.
    */
   private void initAudio()
   {
      if (audioLoader != null)
         return;
      sounds = new AudioClip[soundParams.length];
      String musicFiles[] = null;
      if (musicOn)
      {
         // Music file names come from soundtrack1, soundtrack2 and so on, up to the first missing
         // number.
         musicFiles = readNumberedParams("soundtrack");
         musicSamples = new AudioSample[musicFiles.length];
      }
      String soundFiles[] = null;
      if (soundOn)
      {
         soundFiles = new String[sounds.length];
         for (int i = 0; i < sounds.length; i++)
         {
            // A sound parameter may be absent and give null; playSound, loopSound and stopSound
            // skip null clips.
            soundFiles[i] = host.getParameter(soundParams[i]);
         }
      }
      audioLoader = new AudioLoader(musicFiles, soundFiles, host);
      audioLoader.start();
   }

   /**
    * Bends a shape by adding (sin(z/100) + cos(z/125.5)) × curve to each vertex's y, reading the
    * flat x, y, z array three values at a time. The factor stays within [-2, 2], so with curve 7
    * (the road on level 4) heights change by up to 14 units.
    */
   private void animateWaves(Shape3D shape, float curve)
   {
      int count = shape.vertex.length / 3 , i = 0;
      for (int vertex = 0; vertex < count; vertex++)
      {
         float z = shape.vertex[i + 2];
         float y = shape.vertex[i + 1];
         shape.vertex[i + 1] = y + (float) (Math.sin(z / 100.0) + Math.cos(z / 125.5)) * curve;
         i += 3;
      }
   }

   /**
    * Cars except the cop get variant textures so spawnVehicle can pick a variant.
    */
   private void createVehicleModels()
   {
      // All vehicle and pickup models use depth mode 2. Only cars other than the cop (indices
      // below modelHelicopter) load variant textures; pickups, the mine and the helicopter share
      // one texture each.
      models = new Mesh[modelCount];
      for (int i = 0; i < modelCount; i++)
      {
         models[i] = createLevelModel(modelNames[i], 2, (i != modelCop) && (i < modelHelicopter));
      }
      // Pickup templates are doubled in size before the muzzle vertices are added, so the maxZ
      // used below already includes the scale.
      models[modelFlamethrower].scaleUniform(2);
      models[modelJump].scaleUniform(2);
      models[modelMachinegun].scaleUniform(2);
      models[modelNitro].scaleUniform(2);
      // Two extra vertices per weapon, from the mesh origin to its front at maxZ, give the muzzle
      // base and tip that updateTraffic reads from the transformed attachment of each copy.
      flameBase = models[modelFlamethrower].addVertex(0, 0, 0);
      flameTip = models[modelFlamethrower].addVertex(0, 0, models[modelFlamethrower].maxZ);
      cannonBase = models[modelMachinegun].addVertex(0, 0, 0);
      cannonTip = models[modelMachinegun].addVertex(0, 0, models[modelMachinegun].maxZ);
      markers = new Mesh[3];
      for (int i = 0; i < markers.length; i++)
      {
         markers[i] = createLevelModel(markerNames[i], 0, false);
         // Markers use depth mode 0 and a transparent first material.
         markers[i].materials[0].transparent = true;
      }
   }

   /**
    * Returns a time budget: entry currentTime of the whitespace-separated list in parameter
    * time<phase>, lowered by one for each level above 3 but never below the same entry of
    * mintime<phase>. For level 5, phase 2, entry 60 and minimum 45 the result is max(45, 60 - 2) =
    * 58. Both lists need more than currentTime entries or nextToken throws; the default "1" has
    * only entry 0.
    */
   private int getBestTime(int currentTime)
   {
      // The phase cycles 1, 2, 3 with the level, matching the track that loadLevel picks.
      int phase = ((level - 1) % 3) + 1;
      String levelTimes = getParamOrDefault("time" + phase, "1");
      String minTimes = getParamOrDefault("mintime" + phase, "1");
      StringTokenizer currentTimes = new StringTokenizer(levelTimes);
      StringTokenizer bestTimes = new StringTokenizer(minTimes);
      // Skips currentTime tokens in both lists so that the next token is the wanted entry.
      for (int i = 0; i < currentTime; i++)
      {
         currentTimes.nextToken();
         bestTimes.nextToken();
      }
      currentTime = Integer.parseInt(currentTimes.nextToken());
      int bestTime = Integer.parseInt(bestTimes.nextToken());
      return Math.max(bestTime, currentTime - Math.max(level - 3, 0));
   }

   /**
    * variant picks the texture. Variant 3 marks a wanted vehicle, chosen with chance
    * min(level / 10 + .2, .8): .3 at level 1 and .8 from level 6.
    */
   private Vehicle spawnVehicle(int id, int variant)
   {
      // Variant 3 overrides whatever variant the caller picked.
      if (Math.random() < Math.min(level / 10.0 + .2, .8))
         variant = 3;
      // Police cars always use variant 0, so they are never wanted.
      if (id == modelCop)
         variant = 0;
      // The template is duplicated and given its own material, so each spawned vehicle carries the
      // texture of its own variant.
      Mesh mesh = models[id].duplicate();
      Material material = new Material(mesh.materials[0].shininess, loadTexture(mesh.materials[0].texture.label, variant));
      mesh.setMaterial(material);
      Vehicle obj = new Vehicle(mesh, road, effectsTex,id);
      if (variant == 3)
      {
         byte weaponModel;
         obj.wanted = true;
         // Wanted vehicles get a mounted weapon only after level 1 and never on sudden death
         // levels: flamethrowers from level 2, machine guns from level 4 and mines from level 5;
         // -1 marks no weapon yet.
         if (!suddenDeath && level > 1)
         {
            switch (id)
            {
               case modelAuditt:
               case modelDiplomat:
                  weaponModel = modelFlamethrower;
                  break;
               case modelCamaro:
               case modelMustang:
                  weaponModel = modelMachinegun;
                  break;
               default:
                  weaponModel = modelMine;
                  break;
            }
            if (weaponModel == modelMachinegun && (level < 4))
               weaponModel = -1;
            if (weaponModel == modelMine && (level < 5))
               weaponModel = -1;
            // weaponModel is a byte holding a model index, and this test treats -1 as no weapon.
            if (weaponModel > 0)
            {
               mesh = models[weaponModel].duplicate();
               obj.attach(mesh, weaponModel);
            }
         }
      }
      // Cops ram: updateTraffic leaves them out of the flashing and the wanted bonus, and steers
      // them at the player once bumps are above zero.
      obj.ramming = id == modelCop;
      // On detailed roads 40 percent of vehicles other than trucks get turbo, which is passed to
      // the road's lane lookups.
      if (road.detailed && Math.random() > .6f && id != modelTruck)
         obj.turbo = true;
      // On bonus levels every spawned vehicle has 0.1 health, far below the 2 to 80 damage per hit
      // used in this class.
      if(bonusLevel)
      {
         obj.health = .1f;
         obj.maxHealth = obj.health;
      }
      return obj;
   }

   /**
    * Puts a bouncing pickup of the given model at x, y, z; Bouncer moves it and runs its timer,
    * and updateBonusPickups removes it on timeout or when collected.
    */
   private void spawnPickup(int model, float x, float y, float z, boolean flip)
   {
      Mesh mesh = models[model].duplicate();
      new Vehicle(mesh, road, effectsTex, model);
      bouncers.add(new Bouncer(road, model, mesh, x, y, z, flip));
      renderer.addMesh(mesh);
   }

   /**
    * Applies damage to dst and, only when the player caused it, updates the bump count that
    * summons the helicopter. Destroying a civilian while alive calls registerBump once; any hit on
    * a cop adds another call, and a destroyed cop adds 3 bumps directly. Shots from the helicopter
    * or enemy flames pass a null or non-player source and only deal damage.
    */
   private void applyCollisionDamage(Vehicle src, Vehicle dst, float amount)
   {
      boolean destroyed = dst.damage(amount);
      if (src != player)
         return;
      if (destroyed && !dst.wanted)
      {
         if (player.health > 0)
            player.registerBump();
      }
      // Each hit on a cop counts a bump, and destroying one adds 3 more.
      if (dst.model == modelCop)
      {
         player.registerBump();
         if (destroyed)
         {
            player.bumps += 3;
         }
      }
   }

   /**
    * Blacks out the whole screen before play starts; skipped while there is no graphics context.
    */
   private void clearScreen()
   {
      Graphics destination = getGraphics();
      if (destination == null)
         return;
      destination.setColor(Color.black);
      destination.fillRect(0, 0, screenW, screenH);
   }

   /**
    * Game-over screen: frame 1 builds a dimmed, blurred target picture from the last play frame,
    * later frames fade the canvas towards it, and input or 300 frames return to the ready screen.
    */
   private void runGameOverScreen()
   {
      frame++;
      if (frame == 1)
      {
         stopMusic();
         //convert to black/white
         blurBuffer = new PixelBuffer(viewWidth, viewHeight);
         // The canvas is no longer rendered in this state, so it still holds the final play frame.
         int sourcePixels[] = canvas.getBuffer().getPixels();
         int destPixels[] = blurBuffer.getPixels();
         int i = viewWidth * viewHeight - 1;
         for (; i >= 0; i--)
         {
            int color = sourcePixels[i];
            int red = (color & 0xff0000) >> 16;
            int grn = (color & 0xff00) >> 8;
            int blu = (color & 0xff);
            // Gray is the channel sum divided by 4, darker than a true average: (200, 100, 60)
            // gives 90.
            red = grn = blu = (red + grn + blu) / 4;
            destPixels[i] = (red << 16) | (grn << 8) | blu;
         }
         //blur in place, two passes
         int source[] = blurBuffer.getPixels(), dest[] = blurBuffer.getPixels();
         int x, y, rgb, pos;
         int b = 0;
         while (true)
         {
            // Each pass averages a 3 × 3 neighbourhood; the outermost rows and columns are
            // skipped, so their pixels keep the plain gray value.
            for (y = 1; y < viewHeight - 1; y++)
            {
               pos = y * viewWidth + 1;
               for (x = 1; x < viewWidth - 1; x++)
               {
                  rgb = (source[pos] & 0xff) + (source[pos - 1] & 0xff) + (source[pos + 1] & 0xff)
                     + (source[pos - viewWidth] & 0xff) + (source[pos - 1 - viewWidth] & 0xff) + (source[pos + 1 - viewWidth] & 0xff)
                     + (source[pos + viewWidth] & 0xff) + (source[pos - 1 + viewWidth] & 0xff) + (source[pos + 1 + viewWidth] & 0xff);
                  rgb /= 9;
                  // Only the low byte of each pixel is summed, which is enough because every pixel
                  // is gray at this point.
                  dest[pos++] = rgb << 16 | rgb << 8 | rgb;
               }
            }
            b++;
            if (b >= 2)
            {
               break;
            }
         }
         Canvas drawBuffer = new Canvas(blurBuffer);
         // GAME OVER is projected at the top of the player's car into the blurred picture, so it
         // fades in with the rest.
         drawWorldText(drawBuffer, "GAME OVER", player.body.pivotX, player.body.pivotY + player.body.maxY, player.body.pivotZ, 0);
      }
      //fade the screen one step towards the blurred picture
      if (blurBuffer != null)
      {
         int sourcePixels[] = canvas.getBuffer().getPixels();
         int destPixels[] = blurBuffer.getPixels();

         int r, g, b;
         int i = viewWidth * viewHeight - 1, p1, p2;
         int targetRed, targetGreen, targetBlue;
         // Each channel moves one step per frame towards its target, so every pixel matches within
         // 255 frames.
         for (; i >= 0; i--)
         {
            p1 = sourcePixels[i];
            p2 = destPixels[i];
            r = (p1 & 0xff0000) >> 16;
            g = (p1 & 0xff00) >> 8;
            b = (p1 & 0xff);
            targetRed = (p2 & 0xff0000) >> 16;
            targetGreen = (p2 & 0xff00) >> 8;
            targetBlue = (p2 & 0xff);
            if (r > targetRed)
               r--;
            else if (r < targetRed)
               r++;

            if (g > targetGreen)
               g--;
            else if (g < targetGreen)
               g++;
            if (b > targetBlue)
               b--;
            else if (b < targetBlue)
               b++;

            sourcePixels[i] = (r << 16) | (g << 8) | b;
         }
      }
      // Input before frame 51 is consumed without effect, so a key still held from play does not
      // skip the screen at once.
      if (clickPending || keyPending || frame > 300)
      {
         clickPending = false;
         keyPending = false;
         if (frame > 50)
         {
            blurBuffer = null;
            setState(stateReady);
            repaint();
         }
      }
   }

   /**
    * Shows the loading console lines under the centred loading picture. The clip area is half the
    * gap below that picture, lifted by 50 pixels: on a 768-pixel-high screen the picture ends at
    * 519, the gap is 249, and the area is 124 pixels high from 594. Lines are bottom-aligned, so
    * the newest stays in view and older ones move off the top.
    */
   private void drawHud()
   {
      int hudHeight = (screenH - loadHeight) / 2 + loadHeight;
      hudHeight = screenH - hudHeight;
      hudHeight /= 2;
      Graphics hud = getGraphics().create(0, screenH - hudHeight - 50, screenW, hudHeight);
      FontMetrics metrics = hud.getFontMetrics();
      int textHeight = metrics.getHeight();
      int y = hudHeight - textHeight * hudLines.size();
      hud.setColor(Color.black);
      // Clearing only the left half of the screen is enough for the left-aligned text.
      hud.fillRect(0, 0, screenW / 2, screenH);
      hud.setColor(Color.green.darker());
      for (int i = 0; i < hudLines.size(); i++)
      {
         String string = (String) hudLines.elements[i];
         int row = i * metrics.getHeight();
         hud.drawString(string, 10, row + metrics.getAscent() + y);
      }
      hud.dispose();
   }

   /**
    * Moves wave particles; each one that reaches the road surface or falls behind z 0 is killed
    * and bursts into 10 debris particles and one dust puff. The inner loop finds the next live
    * slot, as in updateMines.
    */
   private void updateRoadDust()
   {
      int j = 0;
      waves.move();
      for (int i = 0, length = waves.count; i < length; i++)
      {
         for (;; j++)
         {
            if (waves.alive[j])
               break;
         }
         float z = waves.posZ[j];
         float y = waves.posY[j];
         float x = waves.posX[j];
         if (z < 0 || y <= road.sampleHeight(x, z))
         {
            waves.kill(j);
            int count = 0;
            do
            {
               debris.spawnWithVelocity(x, y, z, (float) Math.random() - .5f, (float) Math.random() / 2, (float) Math.random() - .5f);
            } while (++count < 10);
            dust.spawn(x, y, z);
         }
         j++;
      }
   }

   /**
    * Polls every texture loader without stopping at the first unfinished one, so each loader's
    * processTextures runs on every call.
    */
   private boolean hasAllLoaded()
   {
      boolean result = true;
      for (int i = 0; i < textureLoaders.size(); i++)
      {
         TextureLoader loader = (TextureLoader) textureLoaders.elements[i];
         if (loader.processTextures() == false)
            result = false;
      }
      return result;

   }

   /**
    * Synchronized with renderFrame, so a screen never runs halfway through a switch. Stops the
    * helicopter loop, swaps the saved view scale and rebuilds the canvas only when the percentage
    * changes, then resets frame so the new screen's setup branch runs.
    */
   private synchronized void setState(int value)
   {
      if (audioLoader != null)
         stopSound(sounds[sndChopper]);
      float prevPercent = scalePercent;
      if (state == statePlay)
         playScale = scalePercent;
      if (state == stateReady)
         readyScale = scalePercent;
      if (value == statePlay)
         scalePercent = playScale;
      if (value == stateReady)
         scalePercent = readyScale;
      if (prevPercent != scalePercent)
         resize(scalePercent);
      state = value;
      frame = 0;
      clickPending = false;
      enterPending = false;
   }

   /**
    * Bonus and sudden death levels go to the NO BONUS view; otherwise the game is over
    * (stateGameOver).
    */
   private void endRound()
   {
      if (suddenDeath || bonusLevel)
      {
         setState(stateBonus);
         bonusFailed = true;
      } else
         setState(stateGameOver);
   }

   /**
    * Updates pickups and collects any within the same radius used for mines. Every collected
    * pickup plays the pickup sound and adds scoreBurst; the model then decides the effect and the
    * floating label.
    */
   private void updateBonusPickups()
   {
      float xDist, yDist, zDist;
      float xPos = player.body.pivotX;
      float yPos = player.body.pivotY;
      float zPos = player.body.pivotZ;
      float minDist;
      minDist = 2 * player.body.maxX;
      minDist *= minDist;
      for (int i = 0; i < bouncers.size(); i++)
      {
         Bouncer obj = (Bouncer) bouncers.elements[i];
         obj.update();
         // Expired pickups are removed and the loop goes on with the next index.
         if (obj.timer <= 0)
         {
            renderer.removeMesh(obj.body);
            bouncers.removeAt(i);
            continue;
         }
         xDist = xPos - obj.body.pivotX;
         yDist = yPos - obj.body.pivotY;
         zDist = zPos - obj.body.pivotZ;
         if (xDist * xDist + yDist * yDist + zDist * zDist <= minDist)
         {
            playSound(sounds[sndPickup]);
            addScore(scoreBurst);
            renderer.removeMesh(obj.body);
            bouncers.removeAt(i);
            String action = "";
            switch (obj.model)
            {
               case modelFlamethrower:
                  action = "Flamethrower";
                  player.flameAmmo += 60;
                  // Flame ammo is capped at flameLimit: 150 plus a pickup of 60 gives 180, not
                  // 210.
                  if (player.flameAmmo > flameLimit)
                     player.flameAmmo = flameLimit;
                  player.weapon = 2;
                  updateAmmoSelect();
                  break;
               case modelMachinegun:
                  action = "Cannon";
                  player.cannonAmmo += cannonStep;
                  if (player.cannonAmmo > cannonLimit)
                     player.cannonAmmo = cannonLimit;
                  player.weapon = 1;
                  updateAmmoSelect();
                  break;
               case modelNitro:
                  action = "Nitro";
                  applyNitro();
                  break;
               case modelJump:
                  // A jumpjet pickup fills the charge; the per-frame recharge rate gains .005 the
                  // first time and .0025 after that, so at .005 an empty charge refills in 200
                  // frames of drawJumpIcon.
                  action = "Jumpjet";
                  player.hasJump = true;
                  player.jumpCharge = 1;
                  float step = .005f;
                  if (player.jumpRecharge > 0)
                     step /= 2;
                  player.jumpRecharge += step;
                  break;
               default:
                  // Pickups without a listed effect show their points, such as "2.000".
                  action = formatScore(scoreBurst);
                  break;
            }
            spawnLabel(action, obj.body, 0, .4f, 0);
            pickupFlash.spawn(obj.body.pivotX, obj.body.pivotY, obj.body.pivotZ);
         }
      }
   }

   /**
    * Moves each burning chunk under gravity and leaves a dust particle whose last argument shrinks
    * with the chunk's life, so trails thin out; life drops by 3 per frame and the chunk is removed
    * at 0 or below.
    */
   private void updateDebris()
   {
      for (int j = 0; j < debrisList.size(); j++)
      {
         Debris entry = (Debris) debrisList.elements[j];
         dust.spawnFull(entry.x, entry.y, entry.z, 0, 0, 0, entry.life / 100f);
         entry.x += entry.velocityX;
         entry.y += entry.velocityY;
         entry.z += entry.velocityZ;
         entry.velocityY -= Physics.gravity;
         entry.life -= 3;
         if (entry.life <= 0)
            debrisList.removeAt(j);
      }
   }

   /**
    * Draws the last and best score at the top of the screen, left and right aligned, 20 pixels
    * down.
    */
   private void drawScores()
   {
      if (bestScore < score)
      {
         bestScore = score;
      }
      Graphics destination = getGraphics();
      if (destination == null)
         return;
      destination.setFont(new Font("", Font.BOLD, 13));
      destination.setColor(Color.red);
      String text1 = "Your last score: " + formatScore((int) score);
      String text2 = "Your best score: " + formatScore((int) bestScore);
      FontMetrics metrics = destination.getFontMetrics();
      byte linesHeight = 20;
      destination.drawString(text1, 20, linesHeight + metrics.getAscent());
      destination.drawString(text2, screenW - metrics.stringWidth(text2) - 20, linesHeight + metrics.getAscent());
   }

   /**
    * Renders characters 32 to 126 one by one into separate images in the given colour on black,
    * each as wide as the font measures it and as high as its line height, and wraps them as
    * PixelBuffers for the sprite drawing routines.
    */
   private PixelBuffer[] createFontTextures(Font font, Color color)
   {
      PixelBuffer result[] = new PixelBuffer[127];
      Image testImage = host.createImage(10, 10);
      Graphics testGraphics = testImage.getGraphics();
      testGraphics.setFont(font);
      FontMetrics metrics = testGraphics.getFontMetrics();
      int glyphHeight = metrics.getHeight();
      for (int i = 32; i < result.length; i++)
      {
         String glyph = String.valueOf((char) i);
         int glyphWidth = metrics.stringWidth(glyph);
         Image glyphImage = host.createImage(glyphWidth, glyphHeight);
         Graphics glyphGraphics = glyphImage.getGraphics();
         glyphGraphics.setFont(font);
         glyphGraphics.setColor(Color.black);
         glyphGraphics.fillRect(0, 0, glyphWidth, glyphHeight);
         glyphGraphics.setColor(color);
         glyphGraphics.drawString(glyph, 0, metrics.getAscent());
         result[i] = new PixelBuffer(glyphImage, host);
      }
      return result;
   }

   /**
    * Throws count pairs of dust and fire particles with random sideways speed within ±.5 and
    * upward speed from 0 to 1.
    */
   private void spawnSparks(float x, float y, float z, int count)
   {
      for (int i = 0; i < count; i++)
      {
         dust.spawnWithVelocity(x, y, z, (float) Math.random() - .5f, (float) Math.random(), (float) Math.random() - .5f);
         explosions.spawnWithVelocity(x, y, z, (float) Math.random() - .5f, (float) Math.random(), (float) Math.random() - .5f);
      }
   }

   /**
    * Draws the jumpjet icon at reference position 308, 448 and advances the jump charge, so
    * recharging happens only while this overlay is drawn during play. A full charge shows the
    * coloured icon blinking every 4 frames; a partial one shows the gray icon with a tint going
    * from 255 when empty towards 0 when full.
    */
   private void drawJumpIcon()
   {
      if (player.hasJump)
      {
         PixelBuffer buffer;
         if (player.jumpCharge == 1)
         {
            if ((frame & 4) == 0)
               return;
            buffer = iconTextures[slotMissile];
         } else
            buffer = iconTexturesGray[slotMissile];
         float x = 308;
         float y = 448;
         float x2 = (x + buffer.getWidth()) * scaleXf;
         x *= scaleXf;
         float y2 = (y + buffer.getHeight()) * scaleYf;
         y *= scaleYf;
         player.jumpCharge = Math.min(player.jumpCharge + player.jumpRecharge, 1);
         int colorValue = roundToInt(255 - 255 * player.jumpCharge);
         canvas.setColor(0xff000000 | (colorValue << 16) | (colorValue << 8) | colorValue);
         canvas.drawSprite(buffer, roundToInt(x), roundToInt(y), roundToInt(x2), roundToInt(y2), 4);
      }
   }

   //traces a shot along its direction until it hits the ground, a vehicle or the helicopter
   private void traceShot(Vehicle source, float x, float y, float z, float velX, float velY, float velZ, float intensity)
   {
      float stepLength=5;
      velX*=stepLength;
      velY*=stepLength;
      velZ*=stepLength;
      int life=40;
      do
      {
         float terrainHeight = road.sampleHeight(x, z);
         if (terrainHeight > y)
         {
            // The particle count grows with intensity: 8 for the machine gun (13) and 15 for the
            // cannon (80); only shots above 50 add an explosion.
            for (int j = (int) intensity / 10 + 7; j > 0; j--)
            {
               sparks.spawnWithVelocity(x, y, z, (float) Math.random() - .5f, (float) Math.random() / 2, (float) Math.random() - .5f);
            }
            if (intensity > 50)
               explosions.spawn(x, y, z);
            return;
         }

         // The shooter is excluded, but every other vehicle can be hit, including traffic hit by
         // enemy fire.
         for (int i = 0; i < vehicles.size(); i++)
         {
            Vehicle other = (Vehicle) vehicles.elements[i];
            if (other != source && other.hitTest(x, y, z))
            {
               Mesh mesh = other.body;
               applyCollisionDamage(source, other, intensity);
               for (int j = (int) intensity / 10 + 7; j > 0; j--)
               {
                  // Debris flies back against the shot and carries the target's own motion, so it
                  // stays with the moving car.
                  debris.spawnWithVelocity(x, y, z, (float) Math.random() - .5f + mesh.motionX - velX / stepLength, (float) Math.random() / 2 + mesh.motionY - velY / stepLength, (float) Math.random() - .5f + mesh.motionZ - velZ / stepLength);
               }
               // The push is the unit direction times intensity/60: 1.33 for the cannon, 0.22 for
               // the player's machine gun.
               other.addVelocity(velX / stepLength * intensity / 60, velY / stepLength * intensity / 60, velZ / stepLength * intensity / 60);
               if (intensity > 50)
                  explosions.spawnWithVelocity(x - velX / stepLength, y - velY / stepLength, z - velZ / stepLength, other.body.motionX, 0, other.body.motionZ);
               return;
            }
         }

         // Only the player's shots can damage the helicopter.
         if (helicopterActive && source == player && chase.contains(x, y, z))
         {
            damageHelicopter(intensity, x, y, z);
            Mesh mesh = chase.vehicle;
            for (int j = (int) intensity / 10 + 7; j > 0; j--)
            {
               debris.spawnWithVelocity(x, y, z, (float) Math.random() - .5f + mesh.motionX - velX / stepLength, (float) Math.random() / 2 + mesh.motionY - velY / stepLength, (float) Math.random() - .5f + mesh.motionZ - velZ / stepLength);
            }
            if (intensity > 50)
            {
               explosions.spawnWithVelocity(x - velX / stepLength, y - velY / stepLength, z - velZ / stepLength, chase.vehicle.motionX, 0, chase.vehicle.motionZ);
            }
            return;
         }

         x += velX;
         y += velY;
         z += velZ;
      } while (--life >= 0);
   }

   /**
    * Runs one step of the current screen, then, outside the loading screen, applies the chosen
    * debug filter to the canvas and copies it to the view position. The loading screen draws
    * straight onto the applet instead.
    */
   private synchronized void renderFrame()
   {
      switch (state)
      {
         case stateTitle:
            runLoadingScreen();
            break;
         case stateReady:
            runReadyScreen();
            break;
         case statePlay:
            runPlayScreen();
            break;
         case stateGameOver:
            runGameOverScreen();
            break;
         case stateBonus:
            runBonusScreen();
            break;
         default:
            break;
      }

      Graphics destination = getGraphics();
      if (destination == null)
         return;
      if (state != stateTitle)
      {
         if (destination == null)
            return;
         if (debugView > 0)
         {
            if (debugView == 1)
               applyEdgeFilter();
            else
               applyEmbossFilter();
         }
         destination.drawImage(canvas.getImage(), viewX, viewY, null);
      }
      destination.dispose();
   }

   /**
    * Returns true once textures, sounds and music have all finished. On each call it also copies
    * whatever audio has arrived into sounds and musicSamples, and starts a music track that was
    * asked for during play before its sample had loaded.
    */
   private boolean assetsReady()
   {
      boolean result = hasAllLoaded();
      boolean soundReady = !soundOn, musicReady = !musicOn;
      if (audioLoader != null)
      {
         if (musicOn)
         {
            if ((musicStarted == false) && (musicIndex >= 0) && (state == statePlay))
               playTrack(musicIndex);
            for (int i = 0; i < musicSamples.length; i++)
               musicSamples[i] = audioLoader.samples[i];
            musicReady = audioLoader.samplesLoadedPercent() == 100;
         }
         if (soundOn)
         {
            for (int i = 0; i < sounds.length; i++)
               sounds[i] = audioLoader.clips[i];
            soundReady = audioLoader.clipsLoadedPercent() == 100;
         }
      }
      if (result && soundReady && musicReady)
         return true;
      return false;
   }

   public boolean mouseExit(Event event,int x,int y)
   {
      return true;
   }

   /**
    * Any value containing "true" in any case counts as true, so "TRUE" is true and "yes" is false;
    * a missing parameter gives the default.
    */
   private boolean getBoolParam(String name, boolean defaultValue)
   {
      String value = host.getParameter(name);
      if (value == null)
         return defaultValue;
      if (value.toLowerCase().indexOf("true") >= 0)
         return true;
      return false;
   }

   /**
    * Loading screen: frame 1 collects every model name and starts the shape loader; each frame
    * then redraws the credits picture and the progress until group 0 images and all shapes are in,
    * when loadGameAssets runs and the ready screen follows.
    */
   private void runLoadingScreen()
   {
      frame++;
      if (frame == 1)
      {
         loadingImage = host.createImage(loadWidth, loadHeight);
         loadingGraphics = loadingImage.getGraphics();
         hudLines = new ObjectList();
         addLoadingLine("Burning Metal 3D version 1.0");
         addLoadingLine("Powering up Nimbus 3D engine...");
         addLoadingLine("Started downloading critical graphics...");
         // Names come from level1, level2 and so on; for each level i, the layer names layer<i>-1,
         // layer<i>-2 and on are appended after them.
         String levelNames[] = readNumberedParams("level");
         int numberedLevels = levelNames.length;
         for (int i = 0; i < numberedLevels; i++)
         {
            String layerNames[] = readNumberedParams("layer" + (i + 1) + "-");
            String joinedNames[] = new String[levelNames.length + layerNames.length];
            int index = 0;
            for (int j = 0; j < levelNames.length; j++)
               joinedNames[index++] = levelNames[j];
            for (int j = 0; j < layerNames.length; j++)
               joinedNames[index++] = layerNames[j];
            levelNames = joinedNames;
         }
         // Markers come first, then models, then level and layer shapes, all fetched by name
         // through the same loader.
         String assets[] = new String[markerNames.length + modelNames.length + levelNames.length];
         int index = 0;
         for (int i = 0; i < markerNames.length; i++)
            assets[index++] = markerNames[i];
         for (int i = 0; i < modelNames.length; i++)
            assets[index++] = modelNames[i];
         for (int i = 0; i < levelNames.length; i++)
            assets[index++] = levelNames[i];
         shapeLoader = new ShapeLoader(assets, host);
         shapeLoader.start();
         // An empty line that replaceLastHudLine overwrites with the progress text.
         addLoadingLine("");
      }
      if (tracker.getErrorsAny() != null)
      {
         addLoadingLine("* Error loading critical graphics!");
         setState(stateError);
         return;
      }
      loadingGraphics.setColor(new Color(32, 32, 32));
      loadingGraphics.fillRect(0, 0, loadWidth, loadHeight);
      loadingGraphics.setColor(Color.black);
      // Every other row is blacked out, giving scan lines.
      for (int y = 0; y < loadHeight; y += 2)
         loadingGraphics.drawLine(0, y, loadWidth, y);
      String intro[] =
      {
         "BURNING METAL 3D v1.0",
         "[Loading]",
         "",
         "Developed by Nimbus Games & Bright Studio",
         "",
         "Programming - Game Design - Physics & 3D Engine",
         "Alex Sample",
         "",
         "3D Models - Level Design - Sound",
         "Robin Sample",
         "",
         "Music",
         "Sam Sample"
      };
      final byte blankLineSize = 6;
      int sizes[] =
      {
         30, 11, blankLineSize, 18, blankLineSize,
         13, 18, blankLineSize, 13, 18, blankLineSize, 13, 18
      };
      int y = 10;
      for (int i = 0; i < intro.length; i++)
      {
         loadingGraphics.setFont(new Font("impact", Font.BOLD, sizes[i]));
         FontMetrics metrics = loadingGraphics.getFontMetrics();
         int x = (loadWidth - metrics.stringWidth(intro[i])) / 2;
         //the "[Loading]" line blinks
         if (i != 1 || (frame & 4) == 0)
         {
            loadingGraphics.setColor(Color.black);
            loadingGraphics.drawString(intro[i], x + 1, y + metrics.getAscent() + 1);
            if (i == 0)
            {
               // The title's red pulses between 255 and 155 with sin(frame / 80).
               loadingGraphics.setColor(new Color(255 - (int) ((Math.sin(frame / 80.0) + 1.0) * 50.0), 32, 32));
            } else
            {
               // Other lines are gray with brightness seven times the font size less the line
               // index: the 13-point line at index 5 gives 86, the 18-point line at index 6 gives
               // 120.
               int c = sizes[i] * 7 - i;
               loadingGraphics.setColor(new Color(c, c, c));
            }
            if (i == 3)
               loadingGraphics.setColor(new Color(128, 64, 64));
            loadingGraphics.drawString(intro[i], x, y + metrics.getAscent());
         }
         y += metrics.getHeight() + 3;
      }
      Graphics destination = getGraphics();
      if (destination == null)
         return;
      destination.drawImage(loadingImage, (screenW - loadWidth) / 2, (screenH - loadHeight) / 2, null);
      int percent = shapeLoader.percentLoaded();
      // The progress line is rewritten every fifth frame, and again on reaching 100 so the final
      // value shows.
      if (frame % 5 == 1 || percent == 100)
         replaceLastHudLine("Loading 3D models: " + percent + "%");
      // checkID with true also starts loading; the switch happens only once group 0 is complete
      // and all shapes are in.
      if (tracker.checkID(0, true))
         if (percent == 100)
         {
            addLoadingLine("Starting to download non-critical graphics...");
            addLoadingLine("Initializing...");
            // Starts loading the non-critical images, such as the logo, without waiting for them.
            tracker.checkID(1, true);
            loadingImage.flush();
            // The loading picture and its graphics are released before the texture work begins.
            loadingImage = null;
            loadingGraphics.dispose();
            loadingGraphics = null;
            loadGameAssets();
            setState(stateReady);
            return;
         }
   }

   /**
    * Places a new mine at the dropper's position; updateMines then lets it fall to the road. A
    * splash particle rises from one unit above.
    */
   private void dropMine(Mesh body)
   {
      Mesh mesh = models[modelMine].duplicate();
      mesh.pivotX = body.pivotX;
      mesh.pivotY = body.pivotY;
      mesh.pivotZ = body.pivotZ;
      mines.add(mesh);
      renderer.addMesh(mesh);
      splash.spawn(body.pivotX, body.pivotY + 1, body.pivotZ);
   }

   /**
    * Accepts the event; releasing does nothing, presses are handled in mouseDown.
    */
   public synchronized boolean mouseUp(Event event,int x,int y)
   {
      if (!ready)
         return true;
      return true;
   }

   /**
    * Marks the game not ready and stops the music thread; the helicopter clip is stopped at the
    * end of run.
    */
   public void destroy()
   {
      ready = false;
      System.out.println("Cleanup");
      if (modPlayer != null)
         modPlayer.stopThread();
   }

   /**
    * Replaces each channel with its absolute difference from the pixel visited before it; the walk
    * runs backwards from the last pixel, so that is the next pixel in memory, and the first pixel
    * compares against 128. Previous (100, 100, 100) and current (130, 90, 100) give (30, 10, 0),
    * so flat areas go black and edges light up.
    */
   private void applyEdgeFilter()
   {
      int r0 = 128, g0 = 128, b0 = 128;
      int r, g, b, rd, gd, bd;
      int pixels[] = canvas.getBuffer().getPixels();
      for (int i = pixels.length - 1; i >= 0; i--)
      {
         int rgb = pixels[i];
         r = (rgb >> 16) & 0xff;
         g = (rgb >> 8) & 0xff;
         b = rgb & 0xff;
         rd = r - r0;
         if (rd < 0)
            rd = -rd;
         gd = g - g0;
         if (gd < 0)
            gd = -gd;
         bd = b - b0;
         if (bd < 0)
            bd = -bd;
         pixels[i] = (rd << 16) | (gd << 8) | bd;
         r0 = r;
         g0 = g;
         b0 = b;
      }
   }

   //updates the computer controlled vehicles and spawns new traffic
   private void updateTraffic()
   {
      // Enemy flame particles damage any vehicle with no scoring source.
      Mesh playerBody = player.body;
      applyParticleHits(null, enemyFlames, 3);
      // Starts at 1 because the player is always at index 0.
      for (int i = 1; i < vehicles.size(); i++)
      {
         Vehicle vehicle = (Vehicle) vehicles.elements[i];
         Mesh body = vehicle.body;
         //wanted vehicles flash until the first one is destroyed
         if (!bonusDone && (frame + i) % 10 == 0 && vehicle.wanted && !vehicle.ramming)
            vehicle.setTexture(redTex);
         else
            vehicle.restoreTexture();

         // Only live vehicles steer; destroyed ones keep updating so they can explode and be
         // culled.
         if (vehicle.health > 0)
         {
            // Below a quarter of its health a vehicle trails smoke every other frame.
            if (vehicle.health < vehicle.maxHealth / 4 && frame % 2 == 0)
               dust.spawnWithVelocity(body.pivotX + (float) Math.random() * body.maxX * 2 - body.maxX, body.pivotY, body.pivotZ - (float) Math.random() * body.maxZ, 0, (float) Math.random() / 3f + .1f, 0);
            vehicle.boosting = true;
            float npcDepth = 20;
            // enabled vehicles drive towards negative z: they steer at the road 20 units behind
            // them, and adding π turns the slope into their heading.
            if (vehicle.enabled)
            {
               float targetX = road.interpolateX(body.pivotZ - npcDepth, vehicle.turbo);
               vehicle.steerTarget = computeSlope(body.pivotX, body.pivotZ, targetX, body.pivotZ - npcDepth) + 3.141593f;
            } else
            {
               float targetX = road.interpolateXFromTop(body.pivotZ + npcDepth, vehicle.turbo);
               // Wanted cars, and cops once the player has bumps, bend their path towards the
               // player within 100 units along z.
               if (vehicle.wanted || (vehicle.ramming && player.bumps > 0))
               {
                  //steer towards the player when close
                  float distance = Math.abs(body.pivotZ - (playerBody.pivotZ + playerBody.maxZ));
                  if (distance <= 100)
                  {
                     // Blend weights: beyond 50 units the offset fades linearly. At distance 75,
                     // farPart and nearPart are 25 each, so half the player's offset from the lane
                     // is applied; at 50 or closer all of it is.
                     float farPart = Math.max(0, distance - 50);
                     float nearPart = 50 - farPart;
                     float offset = road.interpolateXFromTop(playerBody.pivotZ, vehicle.turbo) - playerBody.pivotX;
                     targetX = ((targetX - offset) * nearPart + targetX * farPart) / 50;
                  }
               }
               vehicle.steerTarget = computeSlope(body.pivotX, body.pivotZ, targetX, body.pivotZ + npcDepth);
            }
         }
         vehicle.update();

         //mounted weapons
         if (vehicle.attachment != null)
         {
            // Adding the index staggers firing between vehicles in the same frame.
            int tick = frame + i;
            float zDist = playerBody.pivotZ - body.pivotZ;
            // Weapons act only while the player is from 60 units behind to 30 units ahead of the
            // vehicle along z.
            if (zDist < 30 && zDist > -60)
            {
               float xDist = playerBody.pivotX - body.pivotX;
               float attachAngle = (float) Math.atan2(xDist, zDist) - vehicle.heading;
               // The turret yaw eases towards the player by a fifth of the sine of the remaining
               // angle per frame, slowing as it closes in.
               vehicle.attachmentYaw += (float) Math.sin(attachAngle - vehicle.attachmentYaw) / 5;
               // The machine gun fires every other tick with intensity 2.
               if (vehicle.weapon == modelMachinegun && ((tick & 1) == 0))
               {
                  float yDist = playerBody.pivotY - body.pivotY;
                  float muzzleDistance = (float) Math.sqrt(xDist * xDist + yDist * yDist + zDist * zDist);
                  float cannonX = vehicle.attachment.worldX[cannonBase] + body.pivotX;
                  float cannonY = vehicle.attachment.worldY[cannonBase] + body.pivotY;
                  float cannonZ = vehicle.attachment.worldZ[cannonBase] + body.pivotZ;
                  float tipX = vehicle.attachment.worldX[cannonTip] + body.pivotX;
                  float tipY = vehicle.attachment.worldY[cannonTip] + body.pivotY;
                  float tipZ = vehicle.attachment.worldZ[cannonTip] + body.pivotZ;
                  flashes.spawnFull(tipX, tipY, tipZ, 0, 0, 0, 1);
                  // The aim point lies at the player's distance along the turret's direction, at
                  // half the player's height, so the shot follows the turret rather than the exact
                  // player position.
                  float aimAngle = -(vehicle.attachmentYaw + vehicle.heading) + 1.570796f;
                  float aimX = (float) Math.cos(aimAngle) * muzzleDistance + cannonX;
                  float aimY = playerBody.pivotY - playerBody.maxY / 2;
                  float aimZ = (float) Math.sin(aimAngle) * muzzleDistance + cannonZ;
                  xDist = aimX - cannonX;
                  yDist = aimY - cannonY;
                  zDist = aimZ - cannonZ;
                  // The aim vector is normalised to a unit direction, which traceShot
                  // expects.
                  muzzleDistance = 1 / (float) Math.sqrt(xDist * xDist + yDist * yDist + zDist * zDist);
                  traceShot(vehicle, cannonX, cannonY, cannonZ, xDist * muzzleDistance, yDist * muzzleDistance, zDist * muzzleDistance, 2);
                  playSound(sounds[sndMachinegun]);
               } else if (vehicle.weapon == modelMine && (tick % Math.max(80 - level, 45)) == 0)
               {
                  // Mines drop every max(80 - level, 45) ticks: 75 on level 5, 45 from level 35.
                  dropMine(body);
               } else if (vehicle.weapon == modelFlamethrower)
               {
                  // flameSoundOn marks that the flame sound has started. It is cleared when the
                  // player leaves range, so the sound plays once per engagement.
                  if (!vehicle.flameSoundOn)
                  {
                     playSound(sounds[sndFlame]);
                     vehicle.flameSoundOn = true;
                  }
                  float yDist = playerBody.pivotY - body.pivotY;
                  float muzzleDistance = (float) Math.sqrt(xDist * xDist + yDist * yDist + zDist * zDist);
                  float flameX = vehicle.attachment.worldX[flameBase] + body.pivotX;
                  float flameY = vehicle.attachment.worldY[flameBase] + body.pivotY;
                  float flameZ = vehicle.attachment.worldZ[flameBase] + body.pivotZ;
                  float nozzleX = vehicle.attachment.worldX[flameTip] + body.pivotX;
                  float nozzleY = vehicle.attachment.worldY[flameTip] + body.pivotY;
                  float nozzleZ = vehicle.attachment.worldZ[flameTip] + body.pivotZ;
                  float aimAngle = -(vehicle.attachmentYaw + vehicle.heading) + 1.570796f;
                  float aimX = (float) Math.cos(aimAngle) * muzzleDistance + flameX;
                  float aimY = playerBody.pivotY - playerBody.maxY / 2;
                  float aimZ = (float) Math.sin(aimAngle) * muzzleDistance + flameZ;
                  xDist = aimX - flameX;
                  yDist = aimY - flameY;
                  zDist = aimZ - flameZ;
                  // Flame particles leave at 2.5 units per frame towards the aim point, plus the
                  // vehicle's motion and up to .25 jitter per axis.
                  muzzleDistance = 2.5f / (float) Math.sqrt(xDist * xDist + yDist * yDist + zDist * zDist);
                  float jitterX = ((float) Math.random() - .5f) / 2;
                  float jitterY = ((float) Math.random() - .5f) / 2;
                  float jitterZ = ((float) Math.random() - .5f) / 2;
                  enemyFlames.spawnWithVelocity(nozzleX + jitterX, nozzleY + jitterY, nozzleZ + jitterZ, xDist * muzzleDistance + body.motionX, yDist * muzzleDistance + body.motionY, zDist * muzzleDistance + body.motionZ);
               }
            } else
               vehicle.flameSoundOn = false;
         }
         //vehicle destroyed
         if (vehicle.explosionCountdown > 0 && vehicle.explosionCountdown == (int) vehicle.mass)
         {
            playSound(sounds[sndExplosion]);
            if (vehicle.wanted && !vehicle.ramming)
            {
               // Wanted vehicles that are not cops pay mass × 200 points and 8 time ticks: mass 15
               // gives 3.000.
               int bonus = (int) vehicle.mass * 200;
               addScore(bonus);
               timeLeft = (int) (timeLeft + 8f);
               spawnLabel(formatScore(bonus), body, 0, .4f, body.motionZ);
               bonusDone = true;
            } else if (warnCivilians)
               spawnLabel("Don't harm civilians", vehicle.body, 0, .4f, 0);
            float bonusX = body.pivotX;
            float bonusY = body.pivotY;
            float bonusZ = body.pivotZ;
            // Wanted vehicles and trucks leave a pickup. The pickup matches the mounted weapon
            // unless that weapon is a mine.
            if ((vehicle.wanted) || (vehicle.model == modelTruck))
            {
               int pickupModel;
               // Otherwise a random entry of spawnTypes is used; its repeated entries make machine
               // gun, jumpjet and flamethrower 2 in 7 each and nitro 1 in 7.
               if (vehicle.attachment != null && vehicle.weapon != modelMine)
                  pickupModel = vehicle.weapon;
               else
                  pickupModel = spawnTypes[(int) (Math.random() * spawnTypes.length)];
               spawnPickup(pickupModel, bonusX, bonusY, bonusZ, true);
            }
            int k = 0;
            // Samples 20 random points in the bounding box; those inside the hull become burning
            // debris flying outward at unit speed with at least one unit of upward speed, and
            // every point throws sparks.
            do
            {
               float x = (float) (bonusX + Math.random() * body.maxX * 2 - body.maxX);
               float y = (float) (bonusY + Math.random() * body.maxY * 2 - body.maxY);
               float z = (float) (bonusZ + Math.random() * body.maxZ * 2 - body.maxZ);
               if (vehicle.hitTest(x, y, z))
               {
                  float xDist = x - bonusX;
                  float yDist = y - bonusY;
                  float zDist = z - bonusZ;
                  float velocity = (float) Math.sqrt(xDist * xDist + yDist * yDist + zDist * zDist);
                  if (velocity > 0)
                     velocity = 1 / velocity;
                  else
                     velocity = 0;
                  debrisList.add(new Debris(x, y, z, xDist * velocity, Math.abs(yDist * velocity) + 1, zDist * velocity));
               }
               spawnSparks(x, y, z, 1);
            } while (++k < 20);
            removeVehicle(vehicle);
         }
         // Vehicles are dropped when more than cullDistance behind the player, more than the far
         // clip plus cullDistance ahead, or outside road rows 1 to samples.length - 5.
         if (body.pivotZ < playerBody.pivotZ - cullDistance)
            removeVehicle(vehicle);
         else if (body.pivotZ > playerBody.pivotZ + cullDistance + renderer.farClip)
         {
            removeVehicle(vehicle);
         } else
         {
            int zLocation = (int) (body.pivotZ / road.rowSpacing);
            if (zLocation >= road.samples.length - 4 || zLocation < 1)
               removeVehicle(vehicle);
         }
      }
      //distance score and new traffic every 50 units
      int pointsStep = (int) player.body.pivotZ / 50;
      // Each new 50-unit stretch of player z scores 100 and gives one chance to spawn.
      if (pointsStep > lastYardStep)
      {
         addScore(scoreBurst / 20);
         lastYardStep = pointsStep;
         // Spawning is skipped with chance max(.8 - level/5, .5): 60 percent on level 1, 50
         // percent from level 2.
         if (Math.random() < Math.max(.8 - level / 5.0, .5))
            return;
         // On special levels a nitro pickup appears 40 percent of the time at the far clip, at a
         // random x between the road edges.
         if ((suddenDeath || bonusLevel) && Math.random() < .4)
         {
            float z = renderer.farClip + renderer.camera.posZ;
            float start = road.lowerEdgeX(z);
            float end = road.upperEdgeX(z);
            float x = (float) Math.random() * (end - start) + start;
            float y = road.sampleHeight(x, z) + player.body.maxY;
            spawnPickup(modelNitro, x, y, z, false);
         }
         // New traffic starts at the far clip ahead of the player, unless some vehicle is within
         // five times its half-length of that z.
         float startZ = player.body.pivotZ + renderer.farClip;
         for (int i = 0; i < vehicles.size(); i++)
         {
            Mesh body = ((Vehicle) vehicles.elements[i]).body;
            int roadDepth = 5;
            if (startZ > body.pivotZ - body.maxZ * roadDepth && startZ < body.pivotZ + body.maxZ * roadDepth)
               return;
         }
         // frame % 3 picks texture variant 0 to 2, which spawnVehicle may replace with the wanted
         // variant 3.
         int variant = frame % 3;
         // The model is any index below modelHelicopter, that is a car. The texture variant cycles
         // with the frame.
         Vehicle vehicle = spawnVehicle((int) (Math.random() * modelHelicopter), variant);
         float startX;
         // Half the traffic is oncoming: heading π, enabled, and placed in the lane from
         // interpolateX; the rest uses interpolateXFromTop and drives the player's way.
         if (Math.random() < .5)
         {
            vehicle.steerTarget = 3.141593f;
            vehicle.heading = 3.141593f;
            vehicle.enabled = true;
            startX = road.interpolateX(startZ, vehicle.turbo);
         } else
            startX = road.interpolateXFromTop(startZ, vehicle.turbo);
         float startY = road.sampleHeight(startX, startZ) + vehicle.body.maxY;
         vehicle.body.pivotZ = startZ;
         vehicle.body.pivotX = startX;
         vehicle.body.pivotY = startY;
         vehicles.add(vehicle);
         renderer.addMesh(vehicle.body);
         if (vehicle.attachment != null)
            renderer.addMesh(vehicle.attachment);
         return;
      }
   }

   /**
    * Releasing fire resets tick and cannonTick, so the next press fires at once.
    */
   public boolean keyUp(Event event,int key)
   {
      // Releasing a key clears the matching control flag; keys are handled only during play while
      // the player is alive.
      if (state == statePlay && player != null && player.health > 0)
      {
         if (key == keys[keyFire])
         {
            player.fire = false;
            player.tick = 0;
            player.cannonTick = 0;
         }
         if (key == keys[keyLeft])
            player.turnLeft = false;
         if (key == keys[keyRight])
            player.turnRight = false;
         if (key == keys[keyAccel])
            player.boosting = false;
         if (key == keys[keyBrake])
            player.braking = false;
         if (key == keys[keyJump])
         {
            // Releasing jump ends the rising push and restores the starting power.
            jumpHeld = false;
            jumpPower = 2;
         }
         // Weapon cycling acts on release, so one press switches once whatever the key repeat
         // does.
         if (key == keys[keyNext])
         {
            player.cycleWeapon();
            updateAmmoSelect();
         }
         switch (key)
         {
            // Escape ends the game directly, without the no-bonus path of endRound.
            case Event.ESCAPE:
               setState(stateGameOver);
               break;
            // Pause toggles here; because run skips renderFrame while paused, the label is drawn
            // or erased straight onto the screen.
            case 112: //p
            {
               paused = !paused;
               Graphics g = getGraphics();
               String text = "PAUSED";
               FontMetrics metrics = g.getFontMetrics();
               int x = (screenW - metrics.stringWidth(text)) / 2;
               byte y = 20;
               g.setColor(Color.black);
               // The black box is always drawn, which erases the label when unpausing.
               g.fillRect(x, y, metrics.stringWidth(text), metrics.getHeight());
               if (paused)
               {
                  g.setColor(Color.red);
                  g.drawString(text, x, y + metrics.getAscent());
               }
               break;
            }
            default:
               break;
         }
      }
      return true;
   }

   /**
    * Every score change redraws the score above the view.
    */
   private void addScore(float value)
   {

      score += value;
      updateHudScore();

   }

   private void loopSound(AudioClip sample)
   {
      if (!soundOn | (sample == null))
         return;
      sample.loop();
   }

   public boolean mouseDown(Event event,int x,int y)
   {
      if (!ready)
         return true;
      clickPending = true;
      mouseX = x;
      mouseY = y;
      return true;
   }

   /**
    * Height of world-space text in world units: the space glyph's pixel height times charScale,
    * rounded.
    */
   private int getLabelHeight()
   {
      return roundToInt(glyphs[32].getHeight() * charScale);
   }

   /**
    * Takes the body and any mounted weapon out of the renderer before dropping the vehicle from
    * the list.
    */
   private void removeVehicle(Vehicle vehicle)
   {
      renderer.removeMesh(vehicle.body);
      if (vehicle.attachment != null)
         renderer.removeMesh(vehicle.attachment);
      vehicles.remove(vehicle);
   }

   /**
    * A nitro pickup plays the speed-up sound and sets the boost counter to boostLength frames.
    */
   private void applyNitro()
   {
      playSound(sounds[sndSpeedup]);
      player.boostFrames = boostLength;
   }

   /**
    * Game loop: about 25 ms of sleep plus one frame, longer sleeps on the loading screen and while
    * paused, and adaptive view sizing during play. The error state ends the thread.
    */
   public void run()
   {
      lastTime = System.currentTimeMillis();
      while (!quitting)
      {
         try
         {
            Thread.sleep(25); //40fps
            if (state != stateError)
            {
               if (!paused)
                  renderFrame();
               // The loading screen and pause add 100 ms; otherwise sleepMs is slept, or the
               // thread only yields.
               if (state == stateTitle || paused)
               {
                  try
                  {
                     Thread.sleep(100);
                  } catch (Exception e)
                  {
                     logMessage(e.toString());
                  }
               } else if (sleepMs > 0)
                  try
                  {
                     Thread.sleep(sleepMs);
                  } catch (Exception e)
                  {
                     logMessage(e.toString());
                  }
               else
                  Thread.yield();

               redrawAll = false; //clear flag

               //adapt the view size to the frame rate
               if (ready && !paused)
               {
                  frameAccum++;
                  // Every 16 frames the frame rate is measured against elapsed wall time: 16
                  // frames in 1.25 s gives 12.8.
                  if (frameAccum == 16)
                  {
                     double elapsedTime = ((double) System.currentTimeMillis() - lastTime) / 1000;
                     fps = frameAccum / elapsedTime;
                     frameAccum = 0;
                     lastTime = System.currentTimeMillis();
                     if (state == statePlay && !lockSize)
                     {
                        // Below minFps the view shrinks by one percent, never under 25; at 24 the
                        // value is set back to 25 without resizing.
                        if (fps < minFps)
                        {
                           scalePercent -= 1;
                           if (scalePercent < 25)
                              scalePercent = 25;
                           else
                              resize(scalePercent);
                        }
                        // Above maxFps it grows by one percent while more than 300 pixels of
                        // screen width stay outside the view; at 640 wide one percent is 6.4
                        // pixels.
                        if (fps > maxFps)
                        {
                           if (viewWidth < screenW - 300)
                           {
                              scalePercent += 1;
                              resize(scalePercent);
                           }
                        }
                     }
                  }
               }
            } else
               return;
         } catch (Exception e)
         {
            // Exceptions from a frame are printed and the loop carries on.
            System.out.println(e);
         }
      }
      if (modPlayer != null)
         modPlayer.stopThread();
      if (sounds != null)
         stopSound(sounds[sndChopper]);
   }

   /**
    * Overwrites the newest console line; it needs at least one line to exist, which the loading
    * screen's empty line provides.
    */
   private void replaceLastHudLine(String text)
   {
      hudLines.set(text, hudLines.size() - 1);
      drawHud();
   }

   /**
    * One play frame: player, collisions and traffic (skipped in training), checkpoints, particles
    * and camera, then the render and the HUD.
    */
   private void runPlayScreen()
   {
      frame++;
      if (frame == 1)
      {
         // First frame: audio loading starts if it has not yet, the thread gets top priority for
         // play, and the level is built.
         initAudio();
         thread.setPriority(Thread.MAX_PRIORITY);
         loadLevel();
      }
      if (jumpHeld)
      {
         jumpPower /= 2;
         player.addVelocity(0, jumpPower, 0);
      }
      updatePlayer();
      if (!trainingMode)
      {
         updateChase();
         for (int i = 0; i < vehicles.size(); i++)
         {
            Vehicle vehicle = (Vehicle) vehicles.elements[i];
            // Each vehicle is tested against every vehicle in the list, itself included.
            for (int j = 0; j < vehicles.size(); j++)
               vehicle.collideWith((Vehicle) vehicles.elements[j]);
            if (vehicle.impact > 0)
            {
               vehicle.impactTotal += vehicle.impact;
               float spread = 3;
               if (vehicle == player)
               {
                  // Player hits above 2 play the light crash sound and hits above 10 also the
                  // heavy one.
                  if (vehicle.impact > 2)
                     playSound(sounds[sndCollision1]);
                  if (vehicle.impact > 10)
                     playSound(sounds[sndCollision2]);
               }
               // The debris count is impact rounded down to an even number: impact 5.3 gives 4,
               // impact 1.9 gives none.
               for (int count = (int) (vehicle.impact / 2) * 2; count > 0; count--)
               {
                  debris.spawnWithVelocity(vehicle.contactX, vehicle.contactY, vehicle.contactZ, ((float) Math.random() - .5f) / spread, ((float) Math.random() - .5f) / spread + .5f, ((float) Math.random() - .5f) / spread);
               }
               vehicle.impact = 0;
            }
         }
         updateTraffic();
      }
      updateCheckpoints();
      pickupFlash.move();
      flames.move();
      enemyFlames.move();
      dust.move();
      explosions.move();
      smoke.move();
      debris.update(Physics.gravity);
      updateRoadDust();
      updateDebris();
      updateBonusPickups();
      updateMines();
      sparks.move();
      flashes.move();
      updateCamera();
      // Night levels clear to 0xffffff; loadLevel turns fog off on those levels.
      if (nightMode)
         canvas.fill(0xffffff);
      else
         canvas.fill(0);
      renderer.render(canvas);
      drawGameHud(false);
      drawOverlay();
      // While downloads go on, a pulsing note names the kinds of data still loading.
      if (!assetsReady())
      {
         String text;
         if (musicOn && soundOn)
            text = "Loading music, sound &";
         else if (!musicOn && soundOn)
            text = "Loading sound &";
         else if (musicOn && !soundOn)
            text = "Loading music &";
         else
            text = "Loading";
         drawCenteredText(canvas, text + " textures...", 0, .8f - ((float) Math.sin(frame / 5.0) + 1) / 5, .3f);
      }
      //road outline
      if (wireframe)
      {
         int lastX = 0;
         int lastY = 0;
         // Projects the first ten x, y pairs of each road row with the same 1024/z projection
         // around 320, 240 of the reference space and links them in yellow, skipping points
         // outside the clip range.
         for (int row = 0; row < road.rowCount; row++)
         {
            int column = 0;
            do
            {
               float x = road.samples[row][column] - renderer.camera.posX;
               float y = road.samples[row][column + 1] - renderer.camera.posY;
               float z = row * road.rowSpacing - renderer.camera.posZ;
               if (z > renderer.nearClip && z < renderer.farClip)
               {
                  int screenX = (int) ((x * 1024 / z + 320) * scaleXf);
                  int screenY = (int) ((-y * 1024 / z + 240) * scaleYf);
                  if (column > 0)
                     canvas.drawLine(screenX, screenY, lastX, lastY, 0xffff00);
                  lastX = screenX;
                  lastY = screenY;
               }
               column += 2;
            } while (column < 20);
         }
      }
      // Running out of time ends the round the same way a crash does.
      if (timeLeft < 0)
         endRound();
   }

   /**
    * Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
    */
   private int roundToInt(double value)
   {
      if (value < 0)
         return (int) (value - .5);
      return (int) (value + .5);
   }

   /**
    * Free camera: the player's steering flags drive camera velocity, damped by 1.2 per frame.
    * Otherwise the camera targets a point seven half-lengths behind the player, 8 units above the
    * higher ground under camera and player, and eases in by 70 percent of the x gap and 10 percent
    * of the y gap per frame, with z snapped.
    */
   private void updateCamera()
   {
      float speed = .6f;
      if (freeCamera)
      {
         if (steerRight)
            renderer.camera.velY += speed;
         if (steerLeft)
            renderer.camera.velY -= speed;
         if (player.turnLeft)
            renderer.camera.velX -= speed;
         if (player.turnRight)
            renderer.camera.velX += speed;
         if (player.boosting)
            renderer.camera.velZ += speed;
         if (player.braking)
            renderer.camera.velZ -= speed;
         renderer.camera.targetX += renderer.camera.velX;
         renderer.camera.targetY += renderer.camera.velY;
         renderer.camera.targetZ += renderer.camera.velZ;
         float friction = 1.2f;
         renderer.camera.velX /= friction;
         renderer.camera.velY /= friction;
         renderer.camera.velZ /= friction;
      } else
      {
         renderer.camera.targetX = player.body.pivotX;
         renderer.camera.targetZ = player.body.pivotZ - player.body.maxZ * 7;
         renderer.camera.targetY = Math.max(road.sampleHeight(renderer.camera.posX, player.body.pivotZ), road.sampleHeight(renderer.camera.posX, Math.max(0, renderer.camera.posZ))) + 8;
         // Pitch points at the player and is clamped to ±π/2.
         if (!wireframe)
            renderer.camera.pitch = computeSlope(renderer.camera.posY, renderer.camera.posZ, player.body.pivotY, player.body.pivotZ);
         else
         {
            renderer.camera.pitch = 0;
            renderer.camera.targetY = Math.max(road.sampleHeight(renderer.camera.posX, player.body.pivotZ), road.sampleHeight(renderer.camera.posX, Math.max(0, renderer.camera.posZ))) + 4;
         }
         float limit = 1.570796f;
         if (renderer.camera.pitch < -limit)
            renderer.camera.pitch = -limit;
         if (renderer.camera.pitch > limit)
            renderer.camera.pitch = limit;
      }
      renderer.camera.posX = (renderer.camera.targetX - renderer.camera.posX) * .7f + renderer.camera.posX;
      renderer.camera.posY = (renderer.camera.targetY - renderer.camera.posY) * .1f + renderer.camera.posY;
      renderer.camera.posZ = renderer.camera.targetZ;
   }

   private synchronized void logMessage(String text)
   {
      System.out.println(text);
   }

   /**
    * Replaces each channel with its difference from the previously visited pixel plus 127, so flat
    * areas turn mid-gray: previous 100 and current 130 give 157.
    */
   private void applyEmbossFilter()
   {
      int pixels[] = canvas.getBuffer().getPixels();
      int r0 = 128, g0 = 128, b0 = 128;
      for (int i = pixels.length - 1; i >= 0; i--)
      {
         int rgb = pixels[i];
         int r = (rgb >> 16) & 0xff;
         int g = (rgb >> 8) & 0xff;
         int b = rgb & 0xff;
         pixels[i] = ((r - r0 + 127) << 16) | ((g - g0 + 127) << 8) | (b - b0 + 127);
         r0 = r;
         g0 = g;
         b0 = b;
      }
   }

   /**
    * Returns a cached texture by image name, creating and registering a loader on first use.
    * Variants are enabled when the first request has variant 0 or more; the index is clamped to
    * the loader's range, so -1 selects index 0.
    */
   private PixelBuffer loadTexture(String name, int variant)
   {
      for (int i = 0; i < textureLoaders.size(); i++)
      {
         TextureLoader loader = (TextureLoader) textureLoaders.elements[i];
         if (loader.imageName.equals(name))
            return loader.textures[Math.min(loader.textures.length - 1, Math.max(0, variant))];
      }
      TextureLoader loader = new TextureLoader(name, host, variant >= 0);
      textureLoaders.add(loader);
      return loader.textures[Math.min(loader.textures.length - 1, Math.max(0, variant))];
   }

   private void addLoadingLine(String text)
   {
      hudLines.add(text);
      drawHud();
   }

   /**
    * Stops the game thread at once with Thread.stop, then releases the music.
    */
   public void stop()
   {
      if (thread != null)
      {
         thread.stop();
         thread = null;
         destroy();
      }
   }

   public boolean mouseMove(Event event,int x,int y)
   {
      mouseX = x;
      mouseY = y;
      return true;
   }

   private void stopSound(AudioClip sample)
   {
      if (!soundOn | (sample == null))
         return;
      sample.stop();
   }

   /**
    * Builds everything the menu and play need once shapes are loaded. The texture of level1's
    * shape is requested first and waited for; as the loader list was just created, it is element
    * 0. Then models are built, all shape textures are queued and the image sheets are cut into
    * sprites.
    */
   private synchronized void loadGameAssets()
   {
      textureLoaders = new ObjectList();
      getTexture(shapeLoader.getShape(host.getParameter("level1")).textureName);
      ((TextureLoader) textureLoaders.elements[0]).waitForImages();
      createVehicleModels();
      // The mine template is scaled after createVehicleModels, so only mines get the extra size.
      models[modelMine].scaleUniform(5);
      for (int i = shapeLoader.shapes.length - 1; i >= 0; i--)
         getTexture(shapeLoader.shapes[i].textureName);
      titleTex = new PixelBuffer(titleImage, host);
      titleImage = null;
      titleTex.setOpaque(true);
      effectsTex = new PixelBuffer(effectsImage, host);
      effectsImage = null;
      PixelBuffer sheet = new PixelBuffer(felonyImage, host);
      // Two 63 × 47 bump slot images, filled and empty, at y 8 and 71 of the felony sheet.
      buttonTexA = sheet.crop(0, 8, 63, 47);
      buttonTexB = sheet.crop(0, 71, 63, 47);
      felonyImage = null;
      buttonImageA = buttonTexA.toImage();
      buttonImageB = buttonTexB.toImage();
      iconTextures = new PixelBuffer[4];
      sheet = new PixelBuffer(iconsImage, host);
      iconsImage = null;
      // The icon sheet is a 2 × 2 grid of 24-pixel icons.
      iconTextures[slotFlame] = sheet.crop(0, 0, 24, 24);
      iconTextures[slotCannon] = sheet.crop(24, 0, 24, 24);
      iconTextures[slotMissile] = sheet.crop(0, 24, 24, 24);
      iconTextures[slotBase] = sheet.crop(24, 24, 24, 24);
      //gray versions of the weapon icons
      iconTexturesGray = new PixelBuffer[iconTextures.length];
      for (int i = 0; i < iconTextures.length; i++)
      {
         iconTexturesGray[i] = new PixelBuffer(24, 24);
         int source[] = iconTextures[i].getPixels();
         int dest[] = iconTexturesGray[i].getPixels();
         for (int j = 0; j < source.length; j++)
         {
            int color = source[j];
            int red = (color & 0xff0000) >> 16;
            int grn = (color & 0xff00) >> 8;
            int blu = color & 0xff;
            // Gray copies use the plain channel average.
            red = grn = blu = (red + grn + blu) / 3;
            dest[j] = (red << 16) | (grn << 8) | blu;
         }
      }
      iconImages = new Image[iconTextures.length];
      iconImagesGray = new Image[iconTextures.length];
      for (int i = 0; i < iconTextures.length; i++)
      {
         iconImages[i] = iconTextures[i].toImage();
         iconImagesGray[i] = iconTexturesGray[i].toImage();
      }
      addLoadingLine("Ready!");
      addLoadingLine("Please click in game window to make sure the game has input focus");
      // From here on the input handlers accept events.
      ready = true;
   }

   /**
    * -1 asks for a texture without variants.
    */
   private PixelBuffer getTexture(String name)
   {
      return loadTexture(name, -1);
   }

   /**
    * Wraps a loaded shape in a mesh with shininess 64 and the given depth mode, centred on its
    * bounds; variants loads the texture with its variant set.
    */
   private Mesh createLevelModel(String name, int mode, boolean variants)
   {
      Shape3D shape = shapeLoader.getShape(name);
      Material material = new Material(64);
      if (variants)
         material.texture = loadTexture(shape.textureName, 0);
      else
         material.texture = getTexture(shape.textureName);
      material.depthMode = mode;
      Mesh mesh = new Mesh(shape, material);
      mesh.centerOnBounds();
      mesh.refresh();
      return mesh;
   }

   //formats with a dot between each group of three digits
   private String formatScore(int value)
   {
      String digits = String.valueOf(value);
      String result = "";
      int count = 0;
      for (int i = digits.length() - 1; i >= 0; i--)
      {
         if (count % 3 == 0 && count != 0)
            result = "." + result;
         result = digits.charAt(i) + result;
         count++;
      }
      return result;
   }

   /**
    * Draws text centred across the 640-wide reference space, row glyph heights down, scaled by
    * size. fade 0 draws untinted with mode 2; otherwise mode 4 with gray 255 × fade, so fade .5
    * tints 128. Every character needs a glyph, that is a code from 32 to 126.
    */
   private void drawCenteredText(Canvas target, String text, float row, float fade, float size)
   {
      float width = 0;
      float height = glyphs[32].getHeight() * size;
      row *= height;
      for (int i = 0; i < text.length(); i++)
      {
         PixelBuffer glyph = glyphs[text.charAt(i)];
         width += glyph.getWidth() * size;
      }
      float x = (640 - width) / 2;
      if (fade != 0)
      {
         int colorValue = roundToInt(255 * fade);
         target.setColor(0xff000000 | (colorValue << 16) | (colorValue << 8) | colorValue);
      }
      for (int i = 0; i < text.length(); i++)
      {
         PixelBuffer glyph = glyphs[text.charAt(i)];
         float glyphWidth = glyph.getWidth() * size;
         float x1 = x * scaleXf;
         float x2 = (x + glyphWidth) * scaleXf;
         float y1 = row * scaleYf;
         float y2 = (row + height) * scaleYf;
         if (fade == 0)
            target.drawSprite(glyph, roundToInt(x1), roundToInt(y1), roundToInt(x2), roundToInt(y2), 2);
         else
            target.drawSprite(glyph, roundToInt(x1), roundToInt(y1), roundToInt(x2), roundToInt(y2), 4);
         x += glyphWidth;
      }
   }

   /**
    * Draws the HUD parts that sit on the applet around the view (bump slots, time and health bars)
    * with AWT graphics, and the intro, hint and popup text onto the canvas. Called by the play and
    * bonus screens.
    */
   private void drawGameHud(boolean bonusScreen)
   {
      Graphics g = getGraphics();
      if (g == null)
         return;
      if (redrawAll || dirty)
         updateAmmoSelect();
      // Bump slots redraw when stale or changed; at 4 or more they redraw every frame so they can
      // blink. A change plays the cop sound.
      if (redrawAll || dirty || player.bumps != player.shownBumps || player.bumps >= 4)
      {
         if (player.bumps != player.shownBumps)
            playSound(sounds[sndCop]);
         int i = 0;
         do
         {
            Image image;
            if (i < player.bumps)
               image = buttonImageA;
            else
               image = buttonImageB;
            if (player.bumps >= 4 && frame % 2 == 0)
               image = buttonImageB;
            // Four slots stacked down the left edge of the view, one filled per bump.
            g.drawImage(image, viewX - image.getWidth(null), viewY + i * image.getHeight(null), null);
         } while (++i < 4);
         player.shownBumps = player.bumps;
      }
      // The level title fades in over the first 70 frames of play.
      if (frame < 70 && state == statePlay)
      {
         if (suddenDeath)
         {
            String lines[] = {"BONUS LEVEL", "SUDDEN DEATH"};
            int i = 0;
            do
            {
               drawCenteredText(canvas, lines[i], i + .5f, frame / 70f, 1);
            } while (++i < 2);
         } else if (bonusLevel)
         {
            String lines[] = {"BONUS LEVEL", "GO POSTAL"};
            int i = 0;
            do
            {
               drawCenteredText(canvas, lines[i], i + .5f, frame / 70f, 1);
            } while (++i < 2);
         } else
         {
            String text = "LEVEL " + level;
            if (trainingMode)
               text = "TRAINING";
            drawCenteredText(canvas, text, 1, frame / 70f, 1);
         }
      }
      // Popups are drawn before they advance; those reaching age 1 are removed.
      for (int i = 0; i < popups.size(); i++)
      {
         Particle popup = (Particle) popups.elements[i];
         drawWorldText(canvas, popup.name, popup.x, popup.y, popup.z, popup.age);
         popup.advance();
         if (popup.age >= 1)
            popups.removeAt(i);
      }
      if (player.body.motionZ != 0)
         playerMoved = true;
      // If the car has not moved 100 frames in, a blinking hint alternates its text every 100
      // frames.
      if (frame > 100 && !playerMoved && (frame & 4) == 0)
      {
         String text = "GET MOVING!";
         if ((frame - 100) % 200 > 100)
            text = "Use cursor keys!";
         drawCenteredText(canvas, text, 2, 0, 1);
      }
      //time bar above the view
      if (redrawAll || bonusScreen || frame % minFps == 0)
      {
         // Both ends fill inwards by the used share of twice parTime: parTime 60, timeLeft 30 and
         // width 640 give 160 pixels each side and 320 gray in the middle. The bar and the
         // countdown advance every minFps frames, or every frame when bonusScreen is true.
         int used = Math.max((parTime - timeLeft) * viewWidth / (parTime * 2), 0);
         int barY = viewY - 20;
         g.setColor(borderColor);
         g.fillRect(viewX, barY, used, 10);
         g.fillRect(viewX + viewWidth - used, barY, used, 10);
         if (timeLeft < 10 && timeLeft % 2 == 0 && !bonusScreen)
            g.setColor(Color.red);
         else if (used == 0)
            g.setColor(Color.green);
         else
            g.setColor(Color.gray);
         g.fillRect(viewX + used, barY, viewWidth - used * 2, 10);
         // The clock runs only once the player has moved.
         if (playerMoved)
            timeLeft--;
      }
      //health bar below the view
      if (player.health < player.maxHealth / 4 && timeLeft % 2 == 0 && !bonusScreen)
         g.setColor(Color.red);
      else
         g.setColor(Color.gray);
      // The health bar is centred and shrinks from both sides; the black margins erase the old
      // width.
      int barWidth = (int) (viewWidth * player.health / player.maxHealth);
      int margin = (viewWidth - barWidth) / 2;
      int barX = viewX + margin;
      int barY = viewY + viewHeight + 10;
      g.fillRect(barX, barY, barWidth, 10);
      g.setColor(Color.black);
      g.fillRect(viewX, barY, margin, 10);
      g.fillRect(viewX + viewWidth - margin, barY, margin, 10);
      if (redrawAll || dirty || player.bumps != player.shownBumps || player.bumps >= 4)
      {
         if (player.bumps != player.shownBumps)
            playSound(sounds[sndCop]);
         int i = 0;
         do
         {
            Image image;
            if (i < player.bumps)
               image = buttonImageA;
            else
               image = buttonImageB;
            if (player.bumps >= 4 && frame % 2 == 0)
               image = buttonImageB;
            g.drawImage(image, viewX - image.getWidth(null), viewY + i * image.getHeight(null), null);
         } while (++i < 4);
         player.shownBumps = player.bumps;
      }
      dirty = false;
   }

   /**
    * Draws text in the 3D scene: glyph corners are laid out in world units centred on x, y, moved
    * into camera space, then each is projected with 1024/z around the 320, 240 centre of the
    * reference space. Text less than 10 units ahead of the camera in world z is skipped. The label
    * arrays are shared scratch space, grown when the text is longer.
    */
   private void drawWorldText(Canvas target, String text, float x, float y, float z, float fade)
   {
      if (z - renderer.camera.posZ < 10)
         return;
      if (labelX == null || labelX.length < text.length())
      {
         labelX = new float[text.length()];
         labelY = new float[text.length()];
         labelZ = new float[text.length()];
      }
      float width = measureText(text);
      float height = getLabelHeight();
      x -= width / 2;
      y += height / 2;
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         PixelBuffer glyph = glyphs[c];
         labelX[i] = x;
         labelY[i] = y;
         labelZ[i] = z;
         x += glyph.getWidth() * charScale;
      }
      renderer.transformPoints(labelX, labelY, labelZ, text.length());
      if (fade != 0)
      {
         int colorValue = roundToInt(255 * fade);
         target.setColor(0xff000000 | (colorValue << 16) | (colorValue << 8) | colorValue);
      }
      for (int i = 0; i < text.length(); i++)
      {
         PixelBuffer glyph = glyphs[text.charAt(i)];
         float glyphWidth = glyph.getWidth() * charScale;
         z = labelZ[i];
         float x1 = (labelX[i] * 1024 / z + 320) * scaleXf;
         float x2 = ((labelX[i] + glyphWidth) * 1024 / z + 320) * scaleXf;
         float y1 = (-labelY[i] * 1024 / z + 240) * scaleYf;
         float y2 = (-(labelY[i] - height) * 1024 / z + 240) * scaleYf;
         if (fade == 0)
            target.drawSprite(glyph, roundToInt(x1), roundToInt(y1), roundToInt(x2), roundToInt(y2), 2);
         else
            target.drawSprite(glyph, roundToInt(x1), roundToInt(y1), roundToInt(x2), roundToInt(y2), 4);
      }
   }

   //police helicopter that shows up after four bumps
   private void updateChase()
   {
      // Four or more bumps bring the helicopter; on first appearance it starts 1000 units behind
      // the player, not below z 0, and 10 units up.
      if (player.bumps >= 4)
      {
         Mesh body = chase.vehicle;
         if (!helicopterActive)
         {
            body.visible = true;
            body.pivotX = player.body.pivotX;
            body.pivotY = player.body.pivotY + 10;
            body.pivotZ = Math.max(player.body.pivotZ - 1000, 0);
            helicopterActive = true;
         }
         chase.follow(player);
         // The rotor loop starts once the follow phase is within .05 of 1.
         if (Math.abs(chase.phase - 1) < .05)
            loopSound(sounds[sndChopper]);
         // It attacks only from more than 60 units ahead of the player, on even frames.
         if (body.pivotZ > player.body.pivotZ + 60 && frame % 2 == 0)
         {
            // Shooting needs more bumps than 10 minus the level.
            if (player.bumps > 10 - level)
            {
               if (chase.shotCount++ == 0)
                  playSound(sounds[sndMachinegun]);
               // Bursts of six shots, then silence until shotCount reaches max(10, 50 - 2 × bumps
               // - level): with 5 bumps on level 3 that is 37, so 6 shots then 31 quiet attack
               // frames.
               if (chase.shotCount < 7)
               {
                  float dx = chase.targetX - body.pivotX;
                  float dy = chase.targetY - body.pivotY;
                  float dz = chase.targetZ - body.pivotZ;
                  float scale = 1 / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                  traceShot(null, body.pivotX, body.pivotY, body.pivotZ, dx * scale, dy * scale, dz * scale, 2);
                  flashes.spawnFull(body.pivotX, body.pivotY - 2, body.pivotZ - 2, 0, 0, 0, 2);
               }
               if (chase.shotCount >= Math.max(10, 50 - player.bumps * 2 - level))
                  chase.shotCount = 0;
            }
            // Mines drop when frame is a multiple of max(45, 60 - bumps - level).
            if (frame % Math.max(45, 60 - player.bumps - level) == 0)
               dropMine(body);
         }
      } else
      {
         chase.vehicle.visible = false;
         helicopterActive = false;
      }
      //smoke from a damaged helicopter
      if (chase.health < chase.maxHealth)
      {
         float offsetX = (float) Math.random() * chase.vehicle.maxX / 3 - chase.vehicle.maxX / 6;
         float offsetY = (float) Math.random() * chase.vehicle.maxY - chase.vehicle.maxY / 2;
         ParticleSystem system;
         // Below half health the dust system is used instead of smoke.
         if (chase.health < chase.maxHealth / 2)
            system = dust;
         else
            system = smoke;
         system.spawnFull(chase.vehicle.pivotX + offsetX, chase.vehicle.pivotY + offsetY, chase.vehicle.pivotZ, 0, 0, 0, 2);
      }
   }

   private void playSound(AudioClip sample)
   {
      if (soundOn && sample != null)
      {
         sample.play();
         return;
      }
   }

   //turns the shape half a turn and moves it back to its former start depth
   private void rotateShape(Shape3D shape)
   {
      // A half turn about Y flips z, so a shape spanning z 0 to 1000 spans -1000 to 0 afterwards;
      // adding minBefore - minAfter, here 1000, brings it back to 0 to 1000 in reversed order.
      Transform transform = new Transform();
      int count = shape.vertex.length / 3;
      float x[] = new float[count];
      float y[] = new float[count];
      float z[] = new float[count];
      float minBefore = 3.402823E38f;
      for (int i = 0; i < count; i++)
      {
         x[i] = shape.vertex[i * 3];
         y[i] = shape.vertex[i * 3 + 1];
         z[i] = shape.vertex[i * 3 + 2];
         if (z[i] < minBefore)
            minBefore = z[i];
      }
      transform.rotateY(3.141593f);
      transform.transformPoints(x, y, z, count);
      float minAfter = 3.402823E38f;
      for (int i = 0; i < count; i++)
      {
         if (z[i] < minAfter)
            minAfter = z[i];
      }
      float shift = minBefore - minAfter;
      for (int i = 0; i < count; i++)
      {
         shape.vertex[i * 3] = x[i];
         shape.vertex[i * 3 + 1] = y[i];
         shape.vertex[i * 3 + 2] = z[i] + shift;
      }
   }

   /**
    * Paints without clearing the background first, so the view is not wiped before each copy.
    */
   public void update(Graphics g)
   {
      paint(g);
   }

   /**
    * Sets default keys, sizes the game frame to the whole screen, reads parameters, queues images
    * and the first view size, builds the solid and font textures, then starts the game thread at
    * minimum priority for loading.
    */
   public void start()
   {
      ready = false;
      System.out.println("Nimbus Games,  version 1.0");
      keys = new char[7];
      keys[keyLeft] = Event.LEFT;
      keys[keyRight] = Event.RIGHT;
      keys[keyAccel] = Event.UP;
      keys[keyBrake] = Event.DOWN;
      keys[keyFire] = ' ';
      keys[keyJump] = 'j';
      keys[keyNext] = 'n';
      Dimension dimension = getToolkit().getScreenSize();
      screenW = dimension.width;
      screenH = dimension.height;
      gameFrame.reshape(0, 0, screenW, screenH);
      gameFrame.show();
      soundOn = getBoolParam("sound", true);
      musicOn = getBoolParam("music", true);
      lockSize = getBoolParam("lockSize", false);
      // Parameter defaults: far clip 380, no extra sleep, view sizing between 12 and 14 frames per
      // second.
      backClip = getIntParam("backClip", 380);
      sleepMs = getIntParam("sleep", 0);
      minFps = getIntParam("minfps", 12);
      maxFps = getIntParam("maxfps", 14);
      tracker = new MediaTracker(this);
      titleImage = loadImage("title.jpg", true);
      effectsImage = loadImage("effectsTexture.gif", true);
      felonyImage = loadImage("felony.jpg", true);
      iconsImage = loadImage("icons.gif", true);
      // The logo is loaded only on screens taller than 480 and is not waited for.
      if (screenH > 480)
         logoImage = loadImage("logo.gif", false);
      startWidth = getIntParam("startWidth", 640);
      startHeight = getIntParam("startHeight", 480);
      playScale = 100;
      readyScale = 100;
      scalePercent = 100;
      resize(scalePercent);
      blackTex = new PixelBuffer(256, 256);
      redTex = new PixelBuffer(256, 256);
      int blackPixels[] = blackTex.getPixels();
      int redPixels[] = redTex.getPixels();
      // blackTex stays all zero; redTex is solid red for the wanted-vehicle flashes.
      for (int i = 0; i < blackPixels.length; i++)
      {
         blackPixels[i] = 0;
         redPixels[i] = 0xff0000;
      }
      glyphs = createFontTextures(new Font("", Font.PLAIN, 80), Color.red);
      setState(stateTitle);
      // The thread is created only once; a later start reuses it.
      if (thread == null)
      {
         thread = new Thread(this);
         thread.start();
      }
      thread.setPriority(Thread.MIN_PRIORITY);
   }

   /**
    * Images live under images/ beside the code base; critical ones go into tracker group 0, the
    * others into group 1.
    */
   private Image loadImage(String name, boolean critical)
   {
      Image image = host.getImage(host.getCodeBase(), "images/" + name);
      if (critical)
         tracker.addImage(image, 0);
      else
         tracker.addImage(image, 1);
      return image;
   }

   /**
    * Popups start at the mesh pivot and drift by the given velocity each frame.
    */
   private void spawnLabel(String text, Mesh mesh, float velX, float velY, float velZ)
   {
      popups.add(new Particle(text, mesh.pivotX, mesh.pivotY, mesh.pivotZ, velX, velY, velZ));
   }

   /**
    * Moves the marker ahead each time the player passes it. With the player starting at z 40 and
    * the marker at 80 - finishZ, a finishZ above 40 lets the first call move it to 80 at once;
    * then the checkpoint marker stands at 80 + finishZ and 80 + 2 finishZ, and the finish marker
    * at 80 + 3 finishZ, which is the road length less 20 rows, plus 80. Passing the finish leads
    * to the bonus screen.
    */
   private void updateCheckpoints()
   {
      if (finishMarker.pivotZ - player.body.pivotZ < 0)
      {
         // The checkpoint sound plays when passing the two checkpoint positions.
         if (phaseIndex > 1 && phaseIndex <= 3)
            playSound(sounds[sndCheckpoint]);
         if (phaseIndex == 4)
         {
            setState(stateBonus);
            return;
         }
         //swap the marker model: start, checkpoint, finish
         if (phaseIndex == 1 || phaseIndex == 3)
         {
            int index;
            if (phaseIndex == 1)
               index = 1;
            else
               index = 2;
            renderer.removeMesh(finishMarker);
            markers[index].pivotZ = finishMarker.pivotZ;
            finishMarker = markers[index];
            renderer.addMesh(finishMarker);
         }
         finishMarker.pivotZ += finishZ;
         // The marker sits midway between the road edges with its lowest point on the road.
         finishMarker.pivotX = (road.lowerEdgeX(finishMarker.pivotZ) + road.upperEdgeX(finishMarker.pivotZ)) / 2;
         finishMarker.pivotY = road.sampleHeight(finishMarker.pivotX, finishMarker.pivotZ) - finishMarker.minY;
         if (phaseIndex > 1 && phaseIndex <= 4)
         {
            addScore(scoreStep);
            // Passing the two checkpoints adds scoreStep each and, in turn, entries 1 and 2 of the
            // time list.
            timeLeft += getBestTime(phaseIndex - 1);
         }
         phaseIndex++;
      }
   }

   /**
    * Checks every live particle slot up to highestUsed against all vehicles except source; the
    * first hit deals amount damage through applyCollisionDamage and kills the particle. The
    * player's flames deal 14 per particle, enemy flames 3.
    */
   private void applyParticleHits(Vehicle source, ParticleSystem system, float amount)
   {
      for (int i = 0; i <= system.highestUsed; i++)
      {
         if (!system.alive[i])
            continue;
         float x = system.posX[i];
         float y = system.posY[i];
         float z = system.posZ[i];
         for (int j = 0; j < vehicles.size(); j++)
         {
            Vehicle other = (Vehicle) vehicles.elements[j];
            if (source != other && other.hitTest(x, y, z))
            {
               applyCollisionDamage(source, other, amount);
               system.kill(i);
               break;
            }
         }
      }
   }

   //doubles the frame count, each new frame is the average of its neighbours
   private PixelBuffer[] interpolateFrames(PixelBuffer frames[])
   {
      frames[0].getWidth();
      frames[0].getHeight();
      // Each input frame is copied twice, then every odd slot becomes the per-channel average of
      // its neighbours; the last odd slot averages with black. Masking with 0xfefefe before
      // halving drops each channel's low bit so nothing carries into the next channel: 0x808080
      // and black give 0x404040. Four passes on one frame give 16 frames fading towards black.
      PixelBuffer result[] = new PixelBuffer[frames.length * 2];
      for (int i = 0; i < result.length; i++)
         result[i] = new PixelBuffer(frames[i / 2]);
      for (int i = 1; i < result.length; i += 2)
      {
         int previous[] = result[i - 1].getPixels();
         int next[];
         if (i + 1 < result.length)
            next = result[i + 1].getPixels();
         else
            next = new int[previous.length];
         int dest[] = result[i].getPixels();
         for (int j = 0; j < dest.length; j++)
         {
            int a = previous[j];
            int b = next[j];
            dest[j] = ((a & 0xfefefe) >> 1) + ((b & 0xfefefe) >> 1);
         }
      }
      return result;
   }

   /**
    * Sums glyph widths in world units, skipping characters that have no glyph, and rounds the
    * total.
    */
   private int measureText(String text)
   {
      float width = 0;
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         if (c >= ' ' && c < glyphs.length)
         {
            PixelBuffer glyph = glyphs[c];
            width += glyph.getWidth() * charScale;
         }
      }
      return roundToInt(width);
   }

   /**
    * Redraws the score centred 30 pixels plus one text line above the view, over a black box as
    * wide as the text; training shows no score.
    */
   private void updateHudScore()
   {
      if (trainingMode)
         return;
      if (hudFont == null)
         hudFont = new Font("", Font.BOLD, 20);
      Graphics g = getGraphics();
      if (g == null)
         return;
      String text = formatScore((int) score);
      g.setFont(hudFont);
      FontMetrics metrics = g.getFontMetrics();
      int width = metrics.stringWidth(text);
      int x = (screenW - width) / 2;
      int y = viewY - metrics.getHeight() - 30;
      g.setColor(Color.black);
      g.fillRect(x, y, width, metrics.getHeight());
      g.setColor(Color.red);
      g.drawString(text, x, y + metrics.getAscent());
   }

   /**
    * Records every key for the screens, even before ready, then handles play controls or menu
    * navigation.
    */
   public boolean keyDown(Event event,int key)
   {
      lastKey = (char) key;
      keyPending = true;
      if (!ready)
         return true;
      if (state == statePlay && player.health > 0)
      {
         // Only a fresh press starts firing, so key repeat does not restart the burst sound.
         if (key == keys[keyFire] && !player.fire)
         {
            player.fire = true;
            fireHeld = false;
         }
         // Each direction press clears its opposite, so the latest key wins.
         if (key == keys[keyLeft])
         {
            player.turnLeft = true;
            player.turnRight = false;
         }
         if (key == keys[keyRight])
         {
            player.turnLeft = false;
            player.turnRight = true;
         }
         if (key == keys[keyAccel])
         {
            player.boosting = true;
            player.braking = false;
         }
         if (key == keys[keyBrake])
         {
            player.boosting = false;
            player.braking = true;
         }
         // A jump needs a jumpjet, a full charge and ground contact; it empties the charge and
         // starts the rising push.
         if (key == keys[keyJump] && player.hasJump && player.jumpCharge >= 1 && player.grounded && player.health > 0)
         {
            player.skipAirBonus = false;
            player.jumpCharge = 0;
            jumpHeld = true;
            playSound(sounds[sndJump]);
            Mesh body = player.body;
            float spread = .4f;
            dust.spawnWithVelocity(body.pivotX, body.pivotY - body.maxY, body.pivotZ, 0, .1f, 0);
            int i = 0;
            // Smoke angles span 0 to π, so puffs spread sideways and forward but never backward in
            // z.
            do
            {
               double angle = Math.random() * Math.PI;
               smoke.spawnWithVelocity(body.pivotX, body.pivotY - body.maxY, body.pivotZ, (float) Math.cos(angle) * spread, (float) Math.random() * spread * .5f, (float) Math.sin(angle) * spread);
            } while (++i < 5);
         }
         switch (key)
         {
            // Number keys pick weapons; 2 and 3 only while they have ammo.
            case 49: //1
               player.weapon = 0;
               updateAmmoSelect();
               break;
            case 50: //2
               if (player.cannonAmmo > 0)
               {
                  player.weapon = 1;
                  updateAmmoSelect();
               }
               break;
            case 51: //3
               if (player.flameAmmo > 0)
               {
                  player.weapon = 2;
                  updateAmmoSelect();
               }
               break;
            // Debug keys: f cycles the view filter and l locks the view size.
            case 102: //f
               debugView = (debugView + 1) % 3;
               break;
            case 104: //h
               if (state == statePlay)
                  playSound(sounds[sndHorn]);
               break;
            case 108: //l
               lockSize = !lockSize;
               break;
            default:
               break;
         }
      } else if (menuOpen)
      {
         // Menu selection wraps at both ends.
         if (key == keys[keyLeft] || key == keys[keyAccel])
         {
            menuIndex--;
            if (menuIndex < 0)
               menuIndex = menuItems.length - 1;
         }
         if (key == keys[keyRight] || key == keys[keyBrake])
         {
            menuIndex++;
            if (menuIndex == menuItems.length)
               menuIndex = 0;
         }
         switch (key)
         {
            case Event.ENTER:
               // Enter and Escape count only once the dimming passes .3, seven frames after the
               // menu opens on an undimmed title.
               if (menuFade > .3f)
                  enterPending = true;
               break;
            case Event.ESCAPE:
               if (menuFade > .3f)
               {
                  menuOpen = false;
                  keyPending = false;
               }
               break;
            default:
               break;
         }
      }
      return true;
   }

   /**
    * Resets the music state only when a music thread exists; musicIndex -1 keeps assetsReady from
    * restarting the track.
    */
   private void stopMusic()
   {
      if (modPlayer != null)
      {
         modPlayer.stopThread();
         musicIndex = -1;
         musicStarted = false;
      }
   }

   /**
    * Per-frame player logic after player.update: flame hits, air bonus, wheel dust, firing and the
    * explosion countdown.
    */
   private void updatePlayer()
   {
      player.update();
      Mesh body = player.body;
      applyParticleHits(player, flames, 14);
      if (player.health < player.maxHealth / 4 && !suddenDeath)
         dust.spawnWithVelocity(body.pivotX + (float) Math.random() * body.maxX * 2 - body.maxX, body.pivotY, body.pivotZ - (float) Math.random() * body.maxZ, 0, (float) Math.random() / 3f + .1f, 0);
      //score for time spent in the air
      if (player.airTime > 0 && player.grounded)
      {
         if (!player.skipAirBonus)
         {
            // 500 points per full 5 units of air time, five times as much without a jumpjet: air
            // time 12 gives 1.000, or 5.000.
            int bonus = (int) (player.airTime / 5) * 500;
            if (!player.hasJump)
               bonus *= 5;
            if (bonus > 0)
            {
               spawnLabel(formatScore(bonus), player.body, 0, .4f, player.body.motionZ);
               addScore(bonus);
            }
         }
         player.airTime = 0;
         player.skipAirBonus = false;
      }
      // Hard acceleration or braking kicks up dust from wheels 2 and 3.
      if (player.grounded && Math.abs(player.speedDelta) > .12f)
      {
         int wheel = 0;
         do
         {
            spawnWheelDust(player.body, player.wheelWorldX[wheel + 2], player.wheelWorldY[wheel + 2], player.wheelWorldZ[wheel + 2]);
         } while (++wheel < 2);
      }
      if (player.fire && player.health > 0)
      {
         float aimX = player.probeX;
         float aimY = player.probeY;
         float aimZ = player.probeZ;
         switch (player.weapon)
         {
            case 0:
               // Machine gun: ticks 0 to 9 fire, alternating between wheels 0 and 1 lifted by
               // maxY, ticks 10 and 11 are idle, then the burst restarts with its sound.
               if (player.tick++ < 10)
               {
                  if (!fireHeld)
                  {
                     playSound(sounds[sndMachinegun]);
                     fireHeld = true;
                  }
                  int gun = frame % 2;
                  float x = player.wheelWorldX[gun];
                  float y = player.wheelWorldY[gun] + body.maxY;
                  float z = player.wheelWorldZ[gun];
                  traceShot(player, x, y, z, aimX, aimY, aimZ, 13);
                  flashes.spawn(x + aimX * 1.5f, y + aimY * 1.5f, z + aimZ * 1.5f);
                  break;
               }
               if (player.tick > 11)
               {
                  player.tick = 0;
                  fireHeld = false;
               }
               break;
            case 1:
               // The cannon fires once, then waits until cannonTick passes 7, so one shot every 8
               // frames. Releasing the key resets cannonTick and allows an instant shot.
               if (player.cannonTick++ < 1)
               {
                  if (!fireHeld)
                  {
                     playSound(sounds[sndCannon]);
                     fireHeld = true;
                  }
                  float x = (player.wheelWorldX[0] + player.wheelWorldX[1]) / 2;
                  float y = (player.wheelWorldY[0] + player.wheelWorldY[1]) / 2 + body.maxY;
                  float z = (player.wheelWorldZ[0] + player.wheelWorldZ[1]) / 2;
                  traceShot(player, x, y, z, aimX, aimY, aimZ, 80);
                  flashes.spawnFull(x + aimX * 1.7f, y + aimY * 1.7f, z + aimZ * 1.7f, 0, 0, 0, 1.5f);
                  // When the last shell is fired the weapon falls back to the flamethrower if it
                  // has ammo, else to the machine gun.
                  if (--player.cannonAmmo == 0)
                  {
                     if (player.flameAmmo > 0)
                        player.weapon = 2;
                     else
                        player.weapon = 0;
                  }
                  updateAmmoSelect();
                  break;
               }
               if (player.cannonTick > 7)
               {
                  player.cannonTick = 0;
                  fireHeld = false;
               }
               break;
            case 2:
            {
               if (!fireHeld)
               {
                  playSound(sounds[sndFlame]);
                  fireHeld = true;
               }
               // Two flame particles per frame leave at 4 to 5 units per frame plus the car's
               // motion; each frame costs one unit of ammo.
               int nozzle = 0;
               do
               {
                  float x = player.wheelWorldX[nozzle];
                  float y = player.wheelWorldY[nozzle] + body.maxY;
                  float z = player.wheelWorldZ[nozzle];
                  float speed = (float) Math.random() + 4;
                  flames.spawnWithVelocity(x, y, z, aimX * speed + body.motionX, aimY * speed + body.motionY, aimZ * speed + body.motionZ);
               } while (++nozzle < 2);
               if (--player.flameAmmo == 0)
               {
                  if (player.cannonAmmo > 0)
                     player.weapon = 1;
                  else
                     player.weapon = 0;
               }
               updateAmmoSelect();
               break;
            }
            default:
               break;
         }
      }
      //player is exploding
      if (player.explosionCountdown > 0)
      {
         // The explosion sound plays when the countdown equals the truncated mass.
         if (player.explosionCountdown == (int) player.mass)
            playSound(sounds[sndExplosion]);
         float offsetX = (float) Math.random() * body.maxX - body.maxX / 2;
         float offsetZ = (float) Math.random() * body.maxZ * 4 - body.maxZ * 2;
         // Spark pairs thin out as the countdown falls; it drops every third frame, the car turns
         // black at 7 and the round ends at 0, so a countdown of 20 lasts about 60 frames.
         spawnSparks(body.pivotX + offsetX, body.pivotY, body.pivotZ + offsetZ, player.explosionCountdown);
         if (frame % 3 == 0)
            player.explosionCountdown--;
         if (player.explosionCountdown == 7)
            body.materials[0].texture = blackTex;
         if (player.explosionCountdown == 0)
            endRound();
      }
   }

   /**
    * The host applet supplies parameters and images; most other fields get their starting values
    * in start and loadLevel.
    */
   public BurningMetalApplet(Applet applet)
   {
      thread = null;
      borderColor = Color.black;
      warnCivilians = true;
      menuFade = 1;
      freeCamera = false;
      wireframe = false;
      musicIndex = -1;
      host = applet;
   }

   /**
    * Fills the border around the view, or the whole screen before ready, and on the ready screen
    * adds the prompt, the scores and the logo; dirty makes the next HUD pass redraw what this
    * erased.
    */
   public void paint(Graphics g)
   {
      if (g == null)
         return;
      g.setColor(borderColor);
      if (!ready)
         g.fillRect(0, 0, screenW, screenH);
      else
      {
         g.fillRect(0, 0, screenW, viewY);
         g.fillRect(0, viewY + viewHeight, screenW, viewY);
         g.fillRect(0, viewY, viewX, viewHeight);
         g.fillRect(viewX + viewWidth, viewY, viewX, viewHeight);
      }
      if (state == stateReady)
      {
         g.setColor(Color.green);
         FontMetrics metrics = g.getFontMetrics();
         String text = "Ready - Press mousebutton to continue!";
         g.drawString(text, (screenW - metrics.stringWidth(text)) / 2, viewY + canvas.getHeight() + metrics.getAscent());
         drawScores();
      }
      if (logoImage != null)
         g.drawImage(logoImage, screenW - logoImage.getWidth(host) - 32, screenH - logoImage.getHeight(host) - 32, host);
      dirty = true;
   }

   /**
    * Makes a new canvas at percent of startWidth × startHeight, centres it and updates the scale
    * factors: 90 percent of 640 × 480 gives 576 × 432 with scale .9. A 22-pixel black frame is
    * drawn around it and redrawAll forces the HUD to repaint.
    */
   private synchronized void resize(float percent)
   {
      int width = roundToInt(percent * startWidth / 100);
      int height = roundToInt(percent * startHeight / 100);
      canvas = new Canvas(width, height);
      viewWidth = width;
      viewHeight = height;
      halfViewWidth = viewWidth / 2f;
      halfViewHeight = viewHeight / 2f;
      viewX = (screenW - viewWidth) / 2;
      viewY = (screenH - viewHeight) / 2;
      scaleXf = viewWidth / 640f;
      scaleYf = viewHeight / 480f;
      Graphics g = getGraphics();
      if (g != null)
      {
         if (state == statePlay)
            updateHudScore();
         byte border = 22;
         g.setColor(Color.black);
         g.fillRect(viewX - border, viewY - border, viewWidth + border * 2, border);
         g.fillRect(viewX - border, viewY - border, border, viewHeight + border * 2);
         g.fillRect(viewX + viewWidth, viewY - border, border, viewHeight + border * 2);
         g.fillRect(viewX - border, viewY + viewHeight, viewWidth + border * 2, border);
         redrawAll = true;
      }
   }

   /**
    * Bonus screen: orbits the player and turns the remaining time and health into points, or after
    * a failed special level shows NO BONUS and moves on to the next level.
    */
   private void runBonusScreen()
   {
      frame++;
      if (frame == 1)
      {
         // perfectRun needs full health on arrival.
         bonusTotal = 0;
         if (player.health == player.maxHealth)
            perfectRun = true;
         else
            perfectRun = false;
      }
      renderer.render(canvas);
      if (!bonusFailed)
      {
         //circle around the player
         double angle = frame / 30.0;
         // Steps of unit length turning 1/30 radian per frame trace a circle of radius 30 around
         // the car, one lap in about 188 frames.
         renderer.camera.posX += (float) Math.cos(angle);
         renderer.camera.posZ += (float) Math.sin(angle);
         float height = Math.max(player.body.pivotY + 10, road.sampleHeight(renderer.camera.posX, renderer.camera.posZ) + 10);
         renderer.camera.posY = (height - renderer.camera.posY) * .1f + renderer.camera.posY;
         renderer.camera.lookAt(player.body.pivotX, player.body.pivotY, player.body.pivotZ);
      } else
      {
         // Failure view: the camera rises, rolls and eases its pitch towards straight down by 2
         // percent of the gap per frame.
         renderer.camera.posY += 1;
         renderer.camera.targetPitch = -1.570796f;
         renderer.camera.targetYaw = 0;
         renderer.camera.roll += .05f;
         renderer.camera.pitch = (renderer.camera.targetPitch - renderer.camera.pitch) * .02f + renderer.camera.pitch;
         renderer.camera.yaw = (renderer.camera.targetYaw - renderer.camera.yaw) * .02f + renderer.camera.yaw;
      }
      //gray out and fade in from white
      int pixels[] = canvas.getBuffer().getPixels();
      // Gray is the channel sum over 5 plus a white offset that falls by 10 per frame and reaches
      // 0 at frame 26, so the picture fades in from white.
      int brightness = Math.max(255 - frame * 10, 0);
      for (int i = viewWidth * viewHeight - 1; i >= 0; i--)
      {
         int color = pixels[i];
         int red = (color & 0xff0000) >> 16;
         int grn = (color & 0xff00) >> 8;
         int blu = color & 0xff;
         int gray = (red + grn + blu) / 5 + brightness;
         if (gray > 255)
            gray = 255;
         pixels[i] = gray << 16 | gray << 8 | gray;
      }
      if (bonusFailed)
      {
         drawCenteredText(canvas, "NO BONUS", 2, 0, 1);
         // After 100 frames the failed level is left behind and the next one starts.
         if (frame > 100)
         {
            level++;
            setState(statePlay);
         }
         return;
      }
      if (trainingMode)
      {
         String lines[] = {"TRAINING", "COMPLETE"};
         for (int i = 0; i < lines.length; i++)
            drawCenteredText(canvas, lines[i], i + 1.5f, 0, 1);
         if (frame > 100)
         {
            setState(stateReady);
            return;
         }
      } else
      {
         //remaining time and health are counted into points
         if (timeLeft > 0)
         {
            // Each frame turns one time tick into 2.000 points; once time is gone, 2 health into
            // 1.000. With 20 ticks and 100 health that is 20 frames for 40.000, then 50 frames for
            // 50.000.
            timeLeft--;
            bonusTotal += scoreBurst;
            addScore(scoreBurst);
         } else if (player.health > 0)
         {
            player.health -= 2;
            bonusTotal += bonusPoints;
            addScore(bonusPoints);
         }
         int line = 0;
         do
         {
            String text = "";
            switch (line)
            {
               case 0:
                  text = "BONUS";
                  break;
               case 1:
                  text = formatScore(bonusTotal);
                  break;
               case 2:
                  // The UNTOUCHED lines blink and appear only on a perfect run or a sudden death
                  // level.
                  if (!perfectRun && !suddenDeath || (frame & 4) != 0)
                     break;
                  text = "UNTOUCHED";
                  break;
               case 3:
                  if (!perfectRun && !suddenDeath || (frame & 4) != 0)
                     break;
                  text = formatScore(scoreLimit);
                  break;
               default:
                  break;
            }
            drawCenteredText(canvas, text, line + .5f, 0, 1);
         } while (++line < 4);
         drawGameHud(true);
      }
      // Leaves after 120 frames once time and health are both used up; a perfect run adds
      // scoreLimit first.
      if (frame > 120 && player.health <= 0 && timeLeft <= 0)
      {
         if (perfectRun)
            addScore(scoreLimit);
         level++;
         setState(statePlay);
      }
   }

   /**
    * Builds a level from scratch: a new renderer, lists, road, layers, markers, player, particle
    * systems, helicopter and a starting pickup. Levels run in cycles of six: levels 3 and 9 are
    * sudden death, 5 and 11 night, 6 and 12 bonus, and levels 3 to 5, 9 to 11 and so on run the
    * track reversed.
    */
   private void loadLevel()
   {
      if ((level - 1) % 6 == 5)
         bonusLevel = true;
      else
         bonusLevel = false;
      // Score resets only on level 1, so it carries through a run; civilian warnings stop from
      // level 2.
      if (level == 1)
         score = 0;
      if (level == 2)
         warnCivilians = false;
      if ((level - 1) % 3 == 2 && !bonusLevel)
         suddenDeath = true;
      else
         suddenDeath = false;
      bonusFailed = false;
      renderer = new Renderer();
      renderer.camera.setPosition(0, 20, 0);
      renderer.farClip = backClip;
      nightMode = (level - 1) % 6 == 4;
      renderer.setFog(!nightMode);
      popups = new ObjectList();
      debrisList = new ObjectList();
      bouncers = new ObjectList();
      mines = new ObjectList();
      playerMoved = false;
      jumpHeld = false;
      jumpPower = 2;
      parTime = getBestTime(0);
      timeLeft = parTime;
      lastYardStep = 0;
      vehicles = new ObjectList();
      boolean reversed = level / 3 % 2 == 1;
      // The three tracks, from parameters level1 to level3, repeat with the level.
      int phase = (level - 1) % 3 + 1;
      Shape3D shape = shapeLoader.getShape(host.getParameter("level" + phase));
      Material roadMaterial = new Material(64);
      Material sideMaterial = new Material(4);
      if (shape.textureName != null)
         roadMaterial.texture = sideMaterial.texture = getTexture(shape.textureName);
      if (reversed)
         rotateShape(shape);
      // From level 4 the road gets waves with curve 3 + min(level, 6); layers below get 7 +
      // min(level, 10).
      if (level > 3)
         animateWaves(shape, 3 + Math.min(level, 6));
      // Track 3 is built with the detailed flag, which allows turbo traffic.
      road = new RoadProfile(shape, roadMaterial, sideMaterial, phase == 3);
      road.margin = getIntParam("outside" + phase, 0) / 10f;
      renderer.addMesh(road.mesh);
      int layer = 1;
      layers = new ObjectList();
      // Layer shapes come from parameters layer<track>-1, -2 and on, shifted to start at the
      // road's lowest z.
      for (String name = host.getParameter("layer" + phase + "-" + layer); name != null; name = host.getParameter("layer" + phase + "-" + (++layer)))
      {
         Shape3D layerShape = shapeLoader.getShape(name);
         if (reversed)
            rotateShape(layerShape);
         if (level > 3)
            animateWaves(layerShape, 7 + Math.min(level, 10));
         Material material = new Material(64);
         if (layerShape.textureName != null)
            material.texture = getTexture(layerShape.textureName);
         Mesh mesh = new Mesh(layerShape, material);
         mesh.translate(0, 0, road.mesh.minZ);
         layers.add(mesh);
         renderer.addMesh(mesh);
      }
      // The markers split the road, less its last 20 rows, into three stretches.
      finishZ = (road.rowCount * road.rowSpacing - road.rowSpacing * 20) / 3;
      finishMarker = markers[0];
      phaseIndex = 0;
      finishMarker.pivotZ = -finishZ + 80;
      renderer.addMesh(finishMarker);
      int playerModel = modelCamaro;
      // The bonus level puts the player in the van.
      if (bonusLevel)
         playerModel = modelVan;
      Mesh playerMesh = models[playerModel].duplicate();
      player = new Vehicle(playerMesh, road, effectsTex, playerModel);
      player.body.pivotZ = 40;
      player.phase = 0;
      // Sudden death starts the player at 1 health.
      if (suddenDeath)
         player.health = 1;
      player.body.pivotY = road.sampleHeight(player.body.pivotX, player.body.pivotZ) + player.body.maxY;
      renderer.addMesh(player.shadow);
      renderer.addMesh(player.effects);
      renderer.addMesh(playerMesh);
      // The player must be the first vehicle; updateTraffic skips index 0.
      vehicles.add(player);
      //particle animations cut from the effects texture
      PixelBuffer smokeFrames[] = new PixelBuffer[8];
      PixelBuffer fireFrames[] = new PixelBuffer[8];
      PixelBuffer dustFrames[] = new PixelBuffer[8];
      PixelBuffer debrisFrames[] = new PixelBuffer[1];
      debrisFrames[0] = effectsTex.crop(32, 0, 32, 32);
      // Single-frame animations are expanded into fades by repeated interpolateFrames: four passes
      // give 16 frames, two give 4.
      int i = 0;
      do
      {
         debrisFrames = interpolateFrames(debrisFrames);
      } while (++i < 4);
      PixelBuffer waveFrames[] = new PixelBuffer[1];
      waveFrames[0] = effectsTex.crop(0, 64, 32, 32);
      i = 0;
      do
      {
         waveFrames = interpolateFrames(waveFrames);
      } while (++i < 4);
      PixelBuffer pickupFrames[] = new PixelBuffer[1];
      pickupFrames[0] = effectsTex.crop(0, 64, 32, 32);
      i = 0;
      do
      {
         pickupFrames = interpolateFrames(pickupFrames);
      } while (++i < 2);
      PixelBuffer sparkFrames[] = new PixelBuffer[3];
      i = 0;
      do
      {
         // Three spark frames from row 192 of the sheet, doubled to 6.
         sparkFrames[i] = effectsTex.crop(i * 32 + 96, 192, 32, 32);
      } while (++i < 3);
      sparkFrames = interpolateFrames(sparkFrames);
      PixelBuffer flashFrames[] = new PixelBuffer[1];
      flashFrames[0] = effectsTex.crop(128, 0, 32, 32);
      PixelBuffer splashFrames[] = new PixelBuffer[1];
      splashFrames[0] = effectsTex.crop(0, 0, 32, 32);
      // Smoke, fire and dust each use eight consecutive 32-pixel cells of one sheet row, doubled
      // to 16 frames.
      int k = 0;
      do
      {
         smokeFrames[k] = effectsTex.crop(k * 32, 32, 32, 32);
         fireFrames[k] = effectsTex.crop(k * 32, 128, 32, 32);
         dustFrames[k] = effectsTex.crop(k * 32, 160, 32, 32);
      } while (++k < 8);
      smokeFrames = interpolateFrames(smokeFrames);
      fireFrames = interpolateFrames(fireFrames);
      dustFrames = interpolateFrames(dustFrames);
      flashes = new ParticleSystem(flashFrames, 1, 1);
      sparks = new ParticleSystem(sparkFrames, .5f, 6);
      pickupFlash = new ParticleSystem(pickupFrames, 2, 4);
      flames = new ParticleSystem(smokeFrames, 1, 11);
      enemyFlames = new ParticleSystem(smokeFrames, 1, 11);
      dust = new ParticleSystem(smokeFrames, 1, 11);
      explosions = new ParticleSystem(fireFrames, 1, 11);
      smoke = new ParticleSystem(dustFrames, .7f, 10);
      debris = new ParticleSystem(debrisFrames, .3f, 10);
      waves = new ParticleSystem(waveFrames, 1, 100);
      splash = new ParticleSystem(splashFrames, 1, -1);
      renderer.addParticles(flames);
      renderer.addParticles(enemyFlames);
      renderer.addParticles(dust);
      renderer.addParticles(explosions);
      renderer.addParticles(smoke);
      renderer.addParticles(debris);
      renderer.addParticles(waves);
      renderer.addParticles(pickupFlash);
      renderer.addParticles(sparks);
      renderer.addParticles(flashes);
      renderer.addParticles(splash);
      chase = new ChaseCamera(models[modelHelicopter].duplicate(), road);
      renderer.addMesh(chase.vehicle);
      // Music cycles through the loaded tracks by level.
      if (musicOn)
         playTrack((level - 1) % musicSamples.length);
      // Normal levels start with a jumpjet pickup at z 5, special ones with nitro.
      if (!suddenDeath && !bonusLevel)
         k = modelJump;
      else
         k = modelNitro;
      spawnPickup(k, 0, road.sampleHeight(0, 5), 5, false);
   }

   /**
    * Approximates the steering angle from x1, z1 to x2, z2 as dx/dz × π/4, with π taken as 3.14,
    * so a 1-to-1 slope gives about .785; equal z values make the float division infinite or NaN.
    */
   private float computeSlope(float x1, float z1, float x2, float z2)
   {
      float dz = z2 - z1;
      float dx = x2 - x1;
      float slope = dx / dz;
      return slope * 3.14f / 4;
   }

   /**
    * Subtracts damage; when health runs out the helicopter explodes into 40 debris chunks, awards
    * 20.000 points and adds 3 bumps plus a registerBump call.
    */
   private void damageHelicopter(float amount, float x, float y, float z)
   {
      chase.health -= amount;
      if (chase.health > 0)
         return;
      playSound(sounds[sndExplosion]);
      stopSound(sounds[sndChopper]);
      float centerX = chase.vehicle.pivotX;
      float centerY = chase.vehicle.pivotY;
      float centerZ = chase.vehicle.pivotZ;
      int i = 0;
      do
      {
         float px = (float) (centerX + Math.random() * chase.vehicle.maxX / 1.5 - chase.vehicle.maxX / 3f);
         float py = (float) (centerY + Math.random() * chase.vehicle.maxY * 2 - chase.vehicle.maxY);
         float pz = (float) (centerZ + Math.random() * chase.vehicle.maxZ * 2 - chase.vehicle.maxZ);
         float dx = px - centerX;
         float dy = py - centerY;
         float dz = pz - centerZ;
         float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
         float scale = 0;
         if (length > 0)
            scale = 1 / length;
         debrisList.add(new Debris(px, py, pz, dx * scale, dy * scale + .5f, dz * scale));
         spawnSparks(px, py, pz, 1);
      } while (++i < 40);
      spawnLabel(formatScore(20000), chase.vehicle, 0, -.1f, -.4f);
      addScore(20000);
      chase.explode();
      player.registerBump();
      player.bumps += 3;
   }

   /**
    * Only the jumpjet icon is drawn here, after the HUD.
    */
   private void drawOverlay()
   {
      drawJumpIcon();
   }

   /**
    * Wheel particles are fire while nitro lasts and smoke otherwise, trailing back from the car
    * with a little random spread.
    */
   private void spawnWheelDust(Mesh body, float x, float y, float z)
   {
      ParticleSystem system;
      if (player.boostFrames > 0)
         system = explosions;
      else
         system = smoke;
      system.spawnWithVelocity(x + ((float) Math.random() - .5f) * .5f, y, z + ((float) Math.random() - .5f) * .5f, ((float) Math.random() - .5f) * .2f + body.motionX, (float) Math.random() * .2f + body.motionY, body.motionZ - (float) Math.random() * .5f);
   }

   //draws the weapon icons with their ammo below the view
   private void updateAmmoSelect()
   {
      // Draws straight onto the applet below the view; needs a graphics context and the icon
      // textures from loadGameAssets.
      Graphics g = getGraphics();
      int y = viewY + viewHeight + 32;
      int size = iconTextures[0].getWidth();
      FontMetrics metrics = g.getFontMetrics();
      g.setColor(Color.black);
      int slot = 0;
      do
      {
         // Slots are two icon widths apart; each cell is cleared, the ammo text row included.
         int x = viewX + slot * 2 * size;
         g.setColor(Color.black);
         g.fillRect(x - 4, y - 4, size + 8, size + 8 + metrics.getHeight());
         // The machine gun is always shown; cannon and flamethrower only while they have ammo,
         // with the selected weapon in colour.
         if (slot == 0 || slot == 1 && player.cannonAmmo > 0 || slot == 2 && player.flameAmmo > 0)
         {
            Image image;
            if (slot == 1 && player.weapon == 1 || slot == 2 && player.weapon == 2 || slot == 0 && player.weapon == 0)
               image = iconImages[slot];
            else
               image = iconImagesGray[slot];
            g.drawImage(image, x, y, null);
            if (slot != 0)
            {
               String text;
               if (slot == 1)
                  text = String.valueOf(player.cannonAmmo);
               else
                  text = String.valueOf(player.flameAmmo);
               g.setColor(Color.white);
               g.drawString(text, x + (size - metrics.stringWidth(text)) / 2, y + metrics.getAscent() + size);
            }
         }
      } while (++slot < 3);
   }

   /**
    * Collects prefix1, prefix2 and so on, stopping at the first missing number: level1, level2 and
    * level4 give two names.
    */
   private String[] readNumberedParams(String prefix)
   {
      ObjectList list = new ObjectList();
      int i = 1;
      for (String value = host.getParameter(prefix + i++); value != null; value = host.getParameter(prefix + i++))
         list.add(value);
      String result[] = new String[list.size()];
      for (int j = 0; j < list.size(); j++)
         result[j] = (String) list.elements[j];
      return result;
   }

   private String getParamOrDefault(String name, String defaultValue)
   {
      String value = host.getParameter(name);
      if (value == null)
         return defaultValue;
      return value;
   }

   public boolean mouseDrag(Event event,int x,int y)
   {
      return true;
   }

   /**
    * Missing or non-numeric values give the default.
    */
   private int getIntParam(String name, int defaultValue)
   {
      try
      {
         String value = host.getParameter(name);
         if (value == null)
            return defaultValue;
         return Integer.parseInt(value);
      } catch (Exception e)
      {
         return defaultValue;
      }
   }

   /**
    * Ready screen and menu: shows the title, opens the menu on the first click or key, handles
    * selection and key remapping, and starts audio loading at frame 100.
    */
   private void runReadyScreen()
   {
      frame++;
      if (frame == 1)
      {
         // This fresh renderer is only used for projectPoint on this screen.
         renderer = new Renderer();
         drawScores();
         clickPending = false;
         keyPending = false;
         if (modPlayer != null)
            modPlayer.stopThread();
         repaint();
      }

      // A non-zero menuFade draws the title tinted; at 0 it is drawn plainly.
      if (menuFade != 0)
      {
         canvas.fill(0);
         int color = roundToInt(255 * menuFade);
         canvas.setColor(0xff000000 | (color << 16) | (color << 8) | color);
         canvas.drawSprite(titleTex, 0, 0, viewWidth, viewHeight, 4);
      } else
         canvas.drawSprite(titleTex, 0, 0, viewWidth, viewHeight, 0);
      //update shade
      if (menuOpen || keyMapping)
         menuFade = Math.min(menuFade + .05f, .5f);
      else
         menuFade = Math.max(menuFade - .05f, 0);

      if (!assetsReady())
      {
         Point3 p3 = renderer.projectPoint(canvas, 150, viewHeight - 20, 150);
         drawWorldText(canvas, "Downloading non-critical data...", p3.x, p3.y, p3.z, (float) (Math.sin(frame / 10.0) + 1) / 2);
      }
      // A warning is printed straight onto the screen each frame when the display is not 16-bit.
      int colorDepth = Toolkit.getDefaultToolkit().getColorModel().getPixelSize();
      if (colorDepth != 16)
      {
         Graphics g = getGraphics();
         g.setColor(Color.red);
         g.drawString("Warning: Screen color depth is " + colorDepth + " bits. Optimal color depth is 16 bits!", 10, 40);
         g.setColor(Color.red);
         g.drawString("For better performance change the color depth to 16 bits (thousands of colors) in Windows Control Panel.", 10, 56);
      }

      if ((clickPending || keyPending) && !menuOpen && !keyMapping)
      {
         menuOpen = true;
         menuIndex = 0;
         clickPending = false;
         keyPending = false;
      }
      if (menuOpen)
      {
         float intensity = .6f;
         for (int i = 0; i < menuItems.length; i++)
         {
            float alpha = .4f;
            if (i == menuIndex)
            {
               alpha = 0;
               if (i != 3)
                  quitArmed = false;
            }
            String text = menuItems[i];
            if (i == 3 && quitArmed)
               text = "Select again to quit";
            drawCenteredText(canvas, text, i + 2, alpha, intensity);
         }
         if (clickPending)
         {
            // The clicked row is the offset from the view top divided by the scaled row height,
            // minus the two rows above the first item: with 30-pixel rows, a click 95 pixels down
            // gives 3 - 2 = 1, Training.
            menuIndex = (mouseY - viewY) / roundToInt(glyphs[32].getHeight() * intensity * scaleYf) - 2;
            if (menuIndex != 3)
               quitArmed = false;
         }
         if (enterPending || clickPending)
         {
            enterPending = false;
            clickPending = false;
            switch (menuIndex)
            {
               case 0:
                  trainingMode = false;
                  // New game and training both start at parameter startLevel, default 1.
                  level = getIntParam("startLevel", 1);
                  clearScreen();
                  setState(statePlay);
                  menuOpen = false;
                  break;
               case 1:
                  trainingMode = true;
                  level = getIntParam("startLevel", 1);
                  clearScreen();
                  setState(statePlay);
                  menuOpen = false;
                  break;
               case 2:
                  menuOpen = false;
                  keyMapping = true;
                  keyIndex = 0;
                  lastKey = 0;
                  menuOpen = false;
                  break;
               case 3:
                  // Quit needs two selections: the first only arms it and changes its text.
                  if (quitArmed)
                  {
                     gameFrame.shutdown();
                     stop();
                  }
                  quitArmed = true;
                  break;
               default:
                  break;
            }
         }
      }
      if (keyMapping)
      {
         String actions[] =
         {
            "Left", "Right",
            "Accelerate", "Brake",
            "Fire", "Jump", "Next weapon"
         };
         drawCenteredText(canvas, "Enter key for " + actions[keyIndex], 4, 0, .6f);
         // Each new key is taken for the current action unless an earlier action already uses it;
         // after the seventh, mapping ends.
         if (lastKey > 0)
         {
            boolean usedKey = false;
            for (int i = 0; i < keyIndex; i++)
               if (keys[i] == lastKey)
                  usedKey = true;
            if (!usedKey)
            {
               keys[keyIndex++] = lastKey;
               if (keyIndex == actions.length)
                  keyMapping = false;
            }
            lastKey = 0;
         }
      }
      // Audio downloads start here if no game has started sooner.
      if (frame == 100)
         initAudio();
   }
}
