/**
 * Draws a 3D scene of meshes and particle systems in painter's order. Each frame, render moves
 * visible mesh vertices and live particles into camera space, projects them to pixels and packs
 * every drawable face or particle into a long sort key. shadeFaces then lights the collected
 * faces, the keys are sorted ascending, and drawFaces paints them from greatest depth to least
 * through the Canvas. The screen-size fields, sortKeys, sortCount and the three corner brushes are
 * scratch state rewritten each frame. render, addMesh and removeMesh are synchronized on the
 * renderer.
 */
public class Renderer
{

    public ObjectList lights;
    public ObjectList meshes;
    public ObjectList sprites;
    public Camera camera;
    public Transform transform;
    public float nearClip;
    public float farClip;
    public Sorter sorter;
    /**
     * Null until setFog is called; once set, textured faces take their tint from it by depth
     * instead of from faceShade.
     */
    public int shadeTable[];
    public float ambientR;
    public float ambientG;
    public float ambientB;
    public float screenWidth;
    public float screenHeight;
    public float centerX;
    public float centerY;
    public float scaleX;
    public float scaleY;
    /**
     * Each key packs the truncated depth in the top 32 bits and the list index in bits 16-31, with
     * 32768 added for particle systems. The face or particle index sits in the low 16 bits. The
     * array grows as needed and is reused across frames; only the first sortCount entries are
     * valid.
     */
    public long sortKeys[];
    public int sortCount;
    public Brush corner0;
    public Brush corner1;
    public Brush corner2;
    /**
     * corners holds corner0, corner1 and corner2 by reference, so setting fields on those brushes
     * changes what the Canvas draw calls receive.
     */
    public Brush corners[];
    public int cornerIndexX[];
    public int cornerIndexY[];
    /**
     * Built over cornerIndexX and cornerIndexY by reference with three vertices, so whatever is
     * written into those arrays is what it tests.
     */
    public PolygonTest hitTest;
    public int scratchIndices[];
    public Point3 projected;

    /**
     * Inverse of the mesh projection: it maps a screen point at world depth z back to world x and
     * y, using the camera position but not its angles. At 640x480 with the camera at the origin,
     * screen x 520 at depth 512 gives (520 - 320) * 512 / 1024 = 100. It also rewrites the
     * screen-size fields and returns the shared projected instance, which the next call
     * overwrites.
     */
    public Point3 projectPoint(Canvas gc, float x, float y, float z)
    {
        projected.z = z;
        z -= camera.posZ;
        screenWidth = gc.getWidth();
        screenHeight = gc.getHeight();
        centerX = screenWidth / 2.0F;
        centerY = screenHeight / 2.0F;
        scaleX = screenWidth / 640F;
        scaleY = screenHeight / 480F;
        float focalX = 1024F * scaleX;
        float focalY = -1024F * scaleY;
        projected.x = ((x - centerX) * z) / focalX + camera.posX;
        projected.y = ((y - centerY) * z) / focalY + camera.posY;
        return projected;
    }

    /**
     * Synchronized with render, so the mesh list cannot change in the middle of a frame.
     */
    public synchronized void removeMesh(Mesh mesh)
    {
        meshes.remove(mesh);
    }

    /**
     * Fills 256 packed grey levels on a squared ramp. When negate is set, every entry is
     * negated.
     */
    public void setFog(boolean negate)
    {
        shadeTable = new int[256];
        byte sign = 1;
        if(negate)
            sign = -1;
        for(int i = 0; i < shadeTable.length; i++)
        {
            // i = 128 gives 16384 / 255 = 64, packed as 0x404040; i = 255 gives 255 in every
            // channel.
            int level = (i * i) / 255;
            shadeTable[i] = (level << 16 | level << 8 | level) * sign;
        }

    }

    /**
     * The screen fields are refreshed first because projection and clipping read them. Shading
     * must follow key collection, since it only walks collected keys, and must come before
     * drawing, which reads faceShade.
     */
    public synchronized void render(Canvas gc)
    {
        screenWidth = gc.getWidth();
        screenHeight = gc.getHeight();
        centerX = screenWidth / 2.0F;
        centerY = screenHeight / 2.0F;
        scaleX = screenWidth / 640F;
        scaleY = screenHeight / 480F;
        sortCount = 0;
        Object meshElements[] = meshes.elements;
        for(int i = meshes.size() - 1; i >= 0; i--)
        {
            Mesh mesh = (Mesh)meshElements[i];
            if(!mesh.visible)
                continue;
            transformMeshVertices(mesh);
            projectMeshVertices(mesh);
            collectFaceKeys(mesh, i);
        }

        Object spriteElements[] = sprites.elements;
        for(int j = sprites.size() - 1; j >= 0; j--)
        {
            ParticleSystem sprite = (ParticleSystem)spriteElements[j];
            if(!sprite.enabled)
                continue;
            transformSprites(sprite);
            collectSpriteKeys(sprite, j);
        }

        shadeFaces();
        sortKeys();
        drawFaces(gc);
    }

    /**
     * The default depth range is 1 to 700 and ambient light is zero, so while lights exist, a face
     * that no light reaches shades to black.
     */
    public Renderer()
    {
        camera = new Camera();
        transform = new Transform();
        nearClip = 1.0F;
        farClip = 700F;
        sorter = new Sorter();
        ambientR = 0.0F;
        ambientG = 0.0F;
        ambientB = 0.0F;
        corner0 = new Brush();
        corner1 = new Brush();
        corner2 = new Brush();
        corners = new Brush[3];
        cornerIndexX = new int[3];
        cornerIndexY = new int[3];
        scratchIndices = new int[4];
        projected = new Point3();
        lights = new ObjectList();
        meshes = new ObjectList();
        sprites = new ObjectList();
        corners[0] = corner0;
        corners[1] = corner1;
        corners[2] = corner2;
        hitTest = new PolygonTest(cornerIndexX, cornerIndexY, 3);
    }

    /**
     * Lights only the mesh faces that reached sortKeys this frame; with no lights it returns at
     * once and faceShade keeps its old values. Each face starts from the ambient colour and adds
     * every light whose weighted contribution is positive. Contributions are measured at the face
     * centre in world space, the average of the three vertices plus the pivot.
     */
    private void shadeFaces()
    {
        if(lights.size() == 0)
            return;
        for(int i = sortCount - 1; i >= 0; i--)
        {
            long key = sortKeys[i];
            int meshIndex = (int)((key >> 16) & 65535L);
            // Keys carrying the sprite flag belong to particle systems and have no face to shade.
            if(meshIndex >= 32768)
                continue;
            Mesh mesh = (Mesh)meshes.elements[meshIndex];
            int faceIdx = (int)key & 65535;
            int faceA[] = mesh.faceA;
            int faceB[] = mesh.faceB;
            int faceC[] = mesh.faceC;
            float normalsX[] = mesh.worldNormalX;
            float normalsY[] = mesh.worldNormalY;
            float normalsZ[] = mesh.worldNormalZ;
            float vertsX[] = mesh.worldX;
            float vertsY[] = mesh.worldY;
            float vertsZ[] = mesh.worldZ;
            int a = faceA[faceIdx];
            int b = faceB[faceIdx];
            int c = faceC[faceIdx];
            float normalX = normalsX[faceIdx];
            float normalY = normalsY[faceIdx];
            float normalZ = normalsZ[faceIdx];
            float ax = vertsX[a];
            float ay = vertsY[a];
            float az = vertsZ[a];
            float bx = vertsX[b];
            float by = vertsY[b];
            float bz = vertsZ[b];
            float cx = vertsX[c];
            float cy = vertsY[c];
            float cz = vertsZ[c];
            float centerX = (ax + bx + cx) / 3F + mesh.pivotX;
            float centerY = (ay + by + cy) / 3F + mesh.pivotY;
            float centerZ = (az + bz + cz) / 3F + mesh.pivotZ;
            float shadeR = ambientR;
            float shadeG = ambientG;
            float shadeB = ambientB;
            for(int l = 0; l < lights.size(); l++)
            {
                Pose pose = (Pose)lights.elements[l];
                float dx = pose.posX - centerX;
                float dy = pose.posY - centerY;
                float dz = pose.posZ - centerZ;
                float dist = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
                float weight = pose.intensity;
                // A non-negative intensity gives weight * cos / dist, because the unnormalized
                // direction is divided by dist squared. A negative intensity gives |intensity| *
                // cos with no distance falloff.
                if(weight >= 0.0F)
                    weight = (weight * (dx * normalX + dy * normalY + dz * normalZ)) / (dist * dist);
                else
                    weight = (-weight * (dx * normalX + dy * normalY + dz * normalZ)) / dist;
                if(weight > 0.0F)
                {
                    shadeR += weight * pose.red;
                    shadeG += weight * pose.green;
                    shadeB += weight * pose.blue;
                }
            }

            // Each channel of the face colour is scaled by its shade and clamped: red 200 with
            // shadeR 1.5 gives 300, which shifts past 0xff0000 and is clamped to it.
            int color = mesh.faceColor[faceIdx];
            int red = ((int)(((color >> 16) & 255) * shadeR)) << 16;
            if(red > 16711680)
                red = 0x00ff0000;
            int green = ((int)(((color >> 8) & 255) * shadeG)) << 8;
            if(green > 65280)
                green = 65280;
            int blue = (int)((color & 255) * shadeB);
            if(blue > 255)
                blue = 255;
            mesh.faceShade[faceIdx] = red | green | blue;
        }

    }

    /**
     * Walks the keys from last to first, so after the ascending sort the greatest depth is drawn
     * first and nearer items paint over it. A particle with no target from targetFor becomes a dot
     * of the system colour; otherwise it becomes a square sprite of its projected size.
     */
    private void drawFaces(Canvas gc)
    {
        for(int i = sortCount - 1; i >= 0; i--)
        {
            long key = sortKeys[i];
            int listIndex = (int)((key >> 16) & 65535L);
            if(listIndex >= 32768)
            {
                listIndex -= 32768;
                ParticleSystem sprite = (ParticleSystem)sprites.elements[listIndex];
                int idx = (int)key & 65535;
                int sx = roundToInt(sprite.screenX[idx]);
                int sy = roundToInt(sprite.screenY[idx]);
                PixelBuffer t = sprite.targetFor(idx);
                if(t == null)
                {
                    gc.drawDot(sx, sy, sprite.color);
                } else
                {
                    int size = roundToInt(sprite.screenSize[idx]);
                    gc.drawSprite(t, sx, sy, sx + size, sy + size, sprite.blendMode);
                }
            } else
            {
                Mesh mesh = (Mesh)meshes.elements[listIndex];
                int faceIdx = (int)key & 0xffff;
                int sx[] = mesh.screenX;
                int sy[] = mesh.screenY;
                float cameraZ[] = mesh.cameraZ;
                int textureIndexA[] = mesh.textureIndexA;
                int textureIndexB[] = mesh.textureIndexB;
                int textureIndexC[] = mesh.textureIndexC;
                Material material = mesh.materials[faceIdx];
                int a = mesh.faceA[faceIdx];
                int b = mesh.faceB[faceIdx];
                int c = mesh.faceC[faceIdx];
                // Each corner gets its rounded screen position and the reciprocal of its camera
                // depth in w.
                corner0.x = sx[a];
                corner0.y = sy[a];
                corner0.w = 1.0F / cameraZ[a];
                corner1.x = sx[b];
                corner1.y = sy[b];
                corner1.w = 1.0F / cameraZ[b];
                corner2.x = sx[c];
                corner2.y = sy[c];
                corner2.w = 1.0F / cameraZ[c];
                if(material.smooth)
                {
                    if(material.texture == null)
                    {
                        // A shininess of 8192 passes white instead of the lit face shade, and it
                        // also skips the blend pass below.
                        if(material.shininess != 8192)
                            gc.drawFace(null, corners, mesh.faceShade[faceIdx], material.shininess);
                        else
                            gc.drawFace(null, corners, 0xffffff, material.shininess);
                    } else
                    {
                        corner0.u = mesh.textureU[textureIndexA[faceIdx]];
                        corner0.v = mesh.textureV[textureIndexA[faceIdx]];
                        corner1.u = mesh.textureU[textureIndexB[faceIdx]];
                        corner1.v = mesh.textureV[textureIndexB[faceIdx]];
                        corner2.u = mesh.textureU[textureIndexC[faceIdx]];
                        corner2.v = mesh.textureV[textureIndexC[faceIdx]];
                        // For in-range vertices this index falls in 0..254: cameraZ 350 with
                        // farClip 700 gives 127.
                        if(shadeTable != null)
                            Canvas.tint = shadeTable[(int)((cameraZ[a] * 255F) / farClip)];
                        else
                            Canvas.tint = mesh.faceShade[faceIdx];
                        gc.drawTexturedFace(material.texture, corners, material.shininess);
                    }
                    if(material.blendTexture != null && material.shininess != 8192)
                    {
                        // The second pass takes its coordinates from each vertex's transformed
                        // normal: a normal x of 0 maps to 127, 1 maps to -1 and -1 maps to 255.
                        corner0.u = 127F - mesh.transformedNormalX[a] * 128F;
                        corner0.v = 127F - mesh.transformedNormalY[a] * 128F;
                        corner1.u = 127F - mesh.transformedNormalX[b] * 128F;
                        corner1.v = 127F - mesh.transformedNormalY[b] * 128F;
                        corner2.u = 127F - mesh.transformedNormalX[c] * 128F;
                        corner2.v = 127F - mesh.transformedNormalY[c] * 128F;
                        gc.drawTexturedFace(material.blendTexture, corners, 256);
                    }
                } else
                {
                    // Non-smooth materials draw only blendTexture, using the same normal-derived
                    // coordinates with 1 as the last argument.
                    corner0.u = 127F - mesh.transformedNormalX[a] * 128F;
                    corner0.v = 127F - mesh.transformedNormalY[a] * 128F;
                    corner1.u = 127F - mesh.transformedNormalX[b] * 128F;
                    corner1.v = 127F - mesh.transformedNormalY[b] * 128F;
                    corner2.u = 127F - mesh.transformedNormalX[c] * 128F;
                    corner2.v = 127F - mesh.transformedNormalY[c] * 128F;
                    gc.drawTexturedFace(material.blendTexture, corners, 1);
                }
            }
        }

    }

    /**
     * Grows sortKeys to fit sortCount plus this mesh's face count, then appends one key for each
     * face that survives clipping. A face is dropped if any vertex is outside the depth range, or
     * if it winds the wrong way on screen and its material is not transparent. It is also dropped
     * when all three vertices lie beyond the same screen edge, so a face straddling the screen is
     * kept.
     */
    private void collectFaceKeys(Mesh mesh, int meshIndex)
    {
        int faceCount = mesh.faceCount;
        if(sortKeys == null)
            sortKeys = new long[faceCount];
        else
        if(sortKeys.length < faceCount + sortCount)
        {
            long newSort[] = new long[faceCount + sortCount];
            System.arraycopy(sortKeys, 0, newSort, 0, sortCount);
            sortKeys = newSort;
        }
        int sx[] = mesh.screenX;
        int sy[] = mesh.screenY;
        boolean inRange[] = mesh.inDepthRange;
        int faceA[] = mesh.faceA;
        int faceB[] = mesh.faceB;
        int faceC[] = mesh.faceC;
        float cameraZ[] = mesh.cameraZ;
        // Shifted once here, so each key only adds the face index into the low 16 bits.
        meshIndex <<= 16;
        for(int f = 0; f < faceCount; f++)
        {
            int a = faceA[f];
            int b = faceB[f];
            int c = faceC[f];
            if(!inRange[a] || !inRange[b] || !inRange[c])
                continue;
            int ax = sx[a];
            int ay = sy[a];
            int bx = sx[b];
            int by = sy[b];
            int cx = sx[c];
            int cy = sy[c];
            Material material = mesh.materials[f];
            // Sign of the 2D cross product of edges b->a and b->c in screen pixels; faces with
            // zero area count as front-facing.
            boolean frontFacing = (ax - bx) * (cy - by) - (ay - by) * (cx - bx) >= 0;
            if(frontFacing || material.transparent)
                if(ax >= 0 || bx >= 0 || cx >= 0)
                    if(ay >= 0 || by >= 0 || cy >= 0)
                        if(ax < screenWidth || bx < screenWidth || cx < screenWidth)
                            if(ay < screenHeight || by < screenHeight || cy < screenHeight)
                            {
                                float depth;
                                // depthMode selects the depth used for the key: 0 uses the farthest
                                // vertex, 1 the nearest, and anything else the average of the
                                // three.
                                switch(material.depthMode)
                                {
                                case 0:
                                    depth = cameraZ[a];
                                    if(cameraZ[b] > depth)
                                        depth = cameraZ[b];
                                    if(cameraZ[c] > depth)
                                        depth = cameraZ[c];
                                    break;

                                case 1:
                                    depth = cameraZ[a];
                                    if(cameraZ[b] < depth)
                                        depth = cameraZ[b];
                                    if(cameraZ[c] < depth)
                                        depth = cameraZ[c];
                                    break;

                                default:
                                    depth = (cameraZ[a] + cameraZ[b] + cameraZ[c]) / 3F;
                                    break;
                                }
                                // The cast truncates depth toward zero, so faces whose depths
                                // share a whole number tie and are ordered by mesh and face index
                                // instead.
                                sortKeys[sortCount++] = ((long)depth << 32) + meshIndex + f;
                            }
        }

    }

    public synchronized void addMesh(Mesh mesh)
    {
        meshes.add(mesh);
    }

    public void addParticles(ParticleSystem sprite)
    {
        sprites.add(sprite);
    }

    /**
     * Perspective projection into screenX and screenY, with inDepthRange marking which
     * vertices are in range. At 640x480, the vertex (100, 0, 512) projects to x = 100 * 1024 / 512
     * + 320 = 520.
     */
    private void projectMeshVertices(Mesh mesh)
    {
        float cameraX[] = mesh.cameraX;
        float cameraY[] = mesh.cameraY;
        float cameraZ[] = mesh.cameraZ;
        int x[] = mesh.screenX;
        int y[] = mesh.screenY;
        boolean inRange[] = mesh.inDepthRange;
        float focalX = 1024F * scaleX;
        // focalY is negative, so a larger camera-space y gives a smaller pixel y, which is higher
        // on the screen.
        float focalY = -1024F * scaleY;
        for(int i = 0; i < mesh.vertexCount; i++)
        {
            float z = cameraZ[i];
            // Vertices nearer than nearClip or at or beyond farClip keep their old screen
            // coordinates; only inDepthRange marks them, and collectFaceKeys drops any face that
            // touches one.
            if(z >= nearClip && z < farClip)
            {
                int px = roundToInt(((cameraX[i] * focalX) / z) + centerX);
                int py = roundToInt(((cameraY[i] * focalY) / z) + centerY);
                x[i] = px;
                y[i] = py;
                inRange[i] = true;
            } else
            {
                inRange[i] = false;
            }
        }

    }

    /**
     * Writes camera-space coordinates into cameraX, cameraY and cameraZ from worldX, worldY and
     * worldZ offset by the mesh pivot.
     */
    private void transformMeshVertices(Mesh mesh)
    {
        float ax[] = mesh.worldX;
        float ay[] = mesh.worldY;
        float az[] = mesh.worldZ;
        float bx[] = mesh.cameraX;
        float by[] = mesh.cameraY;
        float bz[] = mesh.cameraZ;
        // With no rotation the view is a plain translation, so the loop adds the
        // pivot-minus-camera offset directly and skips building the transform.
        if(camera.pitch == 0.0F && camera.yaw == 0.0F && camera.roll == 0.0F)
        {
            float offsetX = -camera.posX + mesh.pivotX;
            float offsetY = -camera.posY + mesh.pivotY;
            float offsetZ = -camera.posZ + mesh.pivotZ;
            for(int i = ax.length - 1; i >= 0; i--)
            {
                bx[i] = ax[i] + offsetX;
                by[i] = ay[i] + offsetY;
                bz[i] = az[i] + offsetZ;
            }

            return;
        }
        // The translation places the pivot-relative vertices relative to the camera. The negated
        // yaw, pitch and roll are applied in the order Y, X, Z, and changing that order changes
        // the result whenever more than one angle is set.
        transform.reset();
        transform.translate(-camera.posX + mesh.pivotX, -camera.posY + mesh.pivotY, -camera.posZ + mesh.pivotZ);
        transform.rotateY(-camera.yaw);
        transform.rotateX(-camera.pitch);
        transform.rotateZ(-camera.roll);
        transform.transformPointsTo(mesh.worldX, mesh.worldY, mesh.worldZ, mesh.cameraX, mesh.cameraY, mesh.cameraZ, mesh.vertexCount);
    }

    /**
     * Builds the same view transform as the mesh path but with no pivot, then hands the arrays and
     * the count to transform.transformPoints.
     */
    public void transformPoints(float ax[], float ay[], float az[], int vertexCount)
    {
        transform.reset();
        transform.translate(-camera.posX, -camera.posY, -camera.posZ);
        transform.rotateY(-camera.yaw);
        transform.rotateX(-camera.pitch);
        transform.rotateZ(-camera.roll);
        transform.transformPoints(ax, ay, az, vertexCount);
    }

    /**
     * Takes the same two paths as transformMeshVertices, offset by the particle system origin,
     * over slots 0 through highestUsed, dead slots included.
     */
    private void transformSprites(ParticleSystem sprite)
    {
        if(camera.pitch == 0.0F && camera.yaw == 0.0F && camera.roll == 0.0F)
        {
            float ax[] = sprite.posX;
            float ay[] = sprite.posY;
            float az[] = sprite.posZ;
            float bx[] = sprite.cameraX;
            float by[] = sprite.cameraY;
            float bz[] = sprite.cameraZ;
            float offsetX = -camera.posX + sprite.originX;
            float offsetY = -camera.posY + sprite.originY;
            float offsetZ = -camera.posZ + sprite.originZ;
            for(int i = sprite.highestUsed; i >= 0; i--)
            {
                bx[i] = ax[i] + offsetX;
                by[i] = ay[i] + offsetY;
                bz[i] = az[i] + offsetZ;
            }

            return;
        } else
        {
            transform.reset();
            transform.translate(-camera.posX + sprite.originX, -camera.posY + sprite.originY, -camera.posZ + sprite.originZ);
            transform.rotateY(-camera.yaw);
            transform.rotateX(-camera.pitch);
            transform.rotateZ(-camera.roll);
            transform.transformPointsTo(sprite.posX, sprite.posY, sprite.posZ, sprite.cameraX, sprite.cameraY, sprite.cameraZ, sprite.highestUsed + 1);
            return;
        }
    }

    /**
     * Projects each live particle to a top-left corner and side length in screenX, screenY and
     * screenSize, and appends a key for it.
     */
    private void collectSpriteKeys(ParticleSystem sprite, int spriteIndex)
    {
        int particleCount = sprite.count;
        if(sortKeys == null)
            sortKeys = new long[particleCount];
        else
        if(sortKeys.length < particleCount + sortCount)
        {
            long newSort[] = new long[particleCount + sortCount];
            System.arraycopy(sortKeys, 0, newSort, 0, sortCount);
            sortKeys = newSort;
        }
        float focalX = 1024F * scaleX;
        float focalY = -1024F * scaleY;
        // Adding 32768 sets the flag that shadeFaces and drawFaces use to tell particle keys from
        // mesh keys.
        spriteIndex += 32768;
        int particle = 0;
        for(int i = 0; i < particleCount; i++)
        {
            // i counts live particles while particle walks the slots past dead ones, so the array
            // needs at least count alive slots.
            for(; !sprite.alive[particle]; particle++);
            float z = sprite.cameraZ[particle];
            if(z >= nearClip && z < farClip)
            {
                float size = sprite.sizes[particle];
                // Offsetting x by -size and y by +size, with the negative focalY, gives the
                // top-left corner. Size 5 at depth 512 with focalX 1024 gives a side of 20 pixels.
                sprite.screenX[particle] = ((sprite.cameraX[particle] - size) * focalX) / z + centerX;
                sprite.screenY[particle] = ((sprite.cameraY[particle] + size) * focalY) / z + centerY;
                sprite.screenSize[particle] = (size * 2.0F * focalX) / z;
                sortKeys[sortCount++] = ((long)z << 32) + ((long)spriteIndex << 16) + particle;
            }
            particle++;
        }

    }

    /**
     * Rounds halves away from zero: 2.5 gives 3, -2.5 gives -3 and -2.4 gives -2.
     */
    private final int roundToInt(float v)
    {
        if(v < 0.0F)
            return (int)(v - 0.5F);
        else
            return (int)(v + 0.5F);
    }

    /**
     * Zero or one key is already in order, so the sorter runs only for two or more.
     */
    private void sortKeys()
    {
        if(sortCount > 1)
            sorter.sort(sortKeys, sortCount);
    }
}
