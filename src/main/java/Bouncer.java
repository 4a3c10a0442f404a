/**
 * Moves a mesh forward and up along a track each update, spinning and scaling it first, then
 * applying gravity, landing it on the sampled track height and nudging it back between the track's
 * two edge lines. The timer counts down on every call, active or not. Once it drops below 20, the
 * mesh blinks.
 */
public class Bouncer {
    public int timer;
    public int model;
    public Mesh body;
    public float phase;
    public Transform matrix = new Transform();
    public float speedZ = 10.0f;
    public float speedY = 2.0f;
    public RoadProfile track;
    /** Whether this bouncer moves and bounces along the track. */
    public boolean active;

    public void update() {
	float size = 1.5f;
	matrix.reset();
	matrix.scale(size);
	matrix.rotateY(phase+=0.1f);
	body.transformVertices(matrix);

	if(active) {
	    // Advance.
	    body.pivotZ += speedZ;
	    body.pivotY += speedY;
	    // The floor height is sampled after the advance, so the landing test uses this update's
	    // position.
	    float h = track.sampleHeight(body.pivotX, body.pivotZ);

	    // Check floor.
	    if(body.pivotY - body.maxY*size*2 < h) {
		// Keep inside track.
		float sideStep = 0.35f;
		if(body.pivotX < track.interpolateX(body.pivotZ, false)) {
		    body.pivotX += sideStep;
		}
		if(body.pivotX > track.interpolateXFromTop(body.pivotZ, false)) {
		    body.pivotX -= sideStep;
		}

		// Bounce on floor.
		body.pivotY = h + body.maxY*size*2;
		speedZ *= 0.9f;
	    }

	    // Gravity.
	    speedY -= Physics.gravity;
	    speedZ *= 0.95f;
	}

	--timer;
	// Below 20, the mesh shows on even timer values and hides on odd ones, so it alternates every
	// update.
	if(timer < 20) body.visible = (timer & 1) == 0;
    }

    public Bouncer(RoadProfile track, int model, Mesh body, float posx, float posy, float posz, boolean active) {
	this.body = body;
	body.pivotX = posx;
	body.pivotY = posy;
	body.pivotZ = posz;
	timer = 130;
	this.model = model;
	this.track = track;
	this.active = active;
    }
}
