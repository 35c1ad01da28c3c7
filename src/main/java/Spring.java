/**
 * Fixed-point spring connecting two Body particles. Pushes the endpoints
 * towards a rest distance with configurable stiffness and damping.
 */
public final class Spring {
    protected static final int defaultDamping = FixedMath.fromDecimal(0, 3000);
    // distance at which the spring is satisfied
    int restLength = 4096;
    // spring attraction coefficient
    int stiffness;
    // velocity resistance along the spring
    int damping;
    // upper bound on the force applied while the bodies move apart
    int maxForce = FixedMath.toFixed(1000);

    public Spring() {
    }

    public Spring(int restLength, int stiffness, int damping) {
        this();
        this.stiffness = stiffness;
        this.restLength = restLength;
        this.damping = damping;
    }

    public Spring(int restLength, int stiffness) {
        this();
        this.stiffness = stiffness;
        this.restLength = restLength;
        this.damping = defaultDamping;
    }

    /** Adjusts the velocities of the two bodies so their spacing approaches {@link #restLength}. */
    public final void relax(Body particleA, Body particleB) {
        try {
            // separation between bodies
            int dx = particleA.position.x - particleB.position.x;
            int dy = particleA.position.y - particleB.position.y;
            int dvx = particleA.velocity.x - particleB.velocity.x;
            int dvy = particleA.velocity.y - particleB.velocity.y;
            // squared distance between bodies
            int dist2,
                    length;
            // Coincident bodies give length zero; the early return avoids dividing by zero below.
            if ((length = FixedMath.sqrt(dist2 = FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy))) == 0) {
                return;
            }
            // reciprocal distance
            int invLength = FixedMath.divide(4096, length);
            // force from the displacement from rest length
            int f = FixedMath.multiply(length - restLength, stiffness);
            // relative velocity along the spring
            int fx = FixedMath.multiply(dx, dvx) + FixedMath.multiply(dy, dvy);
            // combined forcing term before clamping
            int f2 = f + FixedMath.multiply((FixedMath.multiply(damping, fx)), invLength);
            // The force is capped only while the bodies separate, which limits the impulse from a
            // sudden stretch.
            if (fx > 0 && f2 > maxForce) {
                f2 = maxForce;
            }
            int fx1 = (FixedMath.multiply((FixedMath.multiply(dx, invLength)), f2));
            int fy = (FixedMath.multiply((FixedMath.multiply(dy, invLength)), f2));
            // distribute the force according to body masses
            dist2 = FixedMath.divide(4096, FixedMath.multiply(particleA.mass + particleB.mass, FixedMath.massScale));
            // apply equal and opposite changes according to mass
            particleA.velocity.x = particleA.velocity.x - FixedMath.multiply(fx1, FixedMath.multiply(particleB.mass, dist2));
            particleA.velocity.y = particleA.velocity.y - FixedMath.multiply(fy, FixedMath.multiply(particleB.mass, dist2));
            particleB.velocity.x = particleB.velocity.x + FixedMath.multiply(fx1, FixedMath.multiply(particleA.mass, dist2));
            particleB.velocity.y = particleB.velocity.y + FixedMath.multiply(fy, FixedMath.multiply(particleA.mass, dist2));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
