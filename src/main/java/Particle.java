/**
 * Holds a named point with a fixed velocity. Each advance moves it by one velocity step and adds
 * 0.03 to its age.
 */
public class Particle {
    public float x, y, z;
    public float age;
    public float velocityX, velocityY, velocityZ;
    public String name;

    public Particle(String name, float x, float y, float z, float velx, float vely, float velz) {
	this.name = name;
	this.x = x;
	this.y = y;
	this.z = z;
	velocityX = velx;
	velocityY = vely;
	velocityZ = velz;
    }

    public void advance() {
	x += velocityX;
	y += velocityY;
	z += velocityZ;
	age += 0.03f;
    }
}
