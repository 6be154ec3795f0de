/*
 * Builds and draws a see-through overlay of boxes standing on a list of points, with a flat
 * polygon cap laid over them. buildModel puts one box for each point and, when there are at least
 * three points, adds a cap triangulated from the given 2D outline. It then replaces and disposes
 * the previous model. render draws only after the first build, through its own ModelBatch.
 */
package com.talderex.isometricviewer.View;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.g3d.utils.shapebuilders.BoxShapeBuilder;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;

public class PolygonModel {

    /**
     * ready turns true only in buildModel, so render draws nothing until a model exists.
     */
    private Model model;
    private ModelInstance instance;
    private boolean ready = false;
    private FloatArray vertexData = new FloatArray();
    private EarClippingTriangulator triangulator = new EarClippingTriangulator();
    private Vector3 cornerA = new Vector3(), cornerB = new Vector3(), cornerC = new Vector3(), cornerD = new Vector3(),
                    cornerE = new Vector3(), cornerF = new Vector3(), cornerG = new Vector3(), cornerH = new Vector3();

    private ModelBuilder modelBuilder = new ModelBuilder();


    /**
     * Blending with GL_DST_COLOR and GL_ZERO multiplies the drawn colour by what is already on
     * screen, so a red diffuse keeps the red channel behind it and zeroes green and blue; with
     * culling off, both faces are drawn.
     */
    private Material material = new Material(ColorAttribute.createDiffuse(1,0,0,1),
                                                         new BlendingAttribute(GL20.GL_DST_COLOR,
                                                                               GL20.GL_ZERO),
                                                         new IntAttribute(IntAttribute.CullFace,
                                                                              GL20.GL_NONE));

    private ModelBatch modelBatch;
    
    public PolygonModel() {
        modelBatch = new ModelBatch();
    }

    public void dispose() {
        if(modelBatch != null)
            modelBatch.dispose();
        if(vertexData != null)
            vertexData.clear();
        if(model != null)
            model.dispose();
    }
    
    public void render(PerspectiveCamera camera) {
        if (ready) {
            modelBatch.begin(camera);
            modelBatch.render(instance);
            modelBatch.end();
        }
    }

    public void buildModel(Array<Vector3> vertices, float[] earClipVertices, float startY, float endY) {

        // Example: startY 10 and endY 20 give boxes from 9.5 up to 20 + 32 + 0.5 = 52.5.
        float minY = startY - 0.5f;
        float maxY = (endY + 32.0f) + 0.5f;

        modelBuilder.begin();
        vertexData.clear();
        MeshPartBuilder builder = modelBuilder.part(
                "box",
                GL20.GL_TRIANGLES,
                Usage.Position,
                material);
        for (int i = 0; i < vertices.size; i++) {
            Vector3 vertex = vertices.get(i);
            // The signs flip together for positive coordinates, so either way the box spans 16.5
            // on each side of the point, 33 units in all; only the order of the corners is
            // mirrored.
            float dirX = 16;
            float dirZ = 16;
            if (vertex.x > 0) dirX = -16;
            if (vertex.z > 0) dirZ = -16;
            float dbLenX = 0.5f;
            float dbLenZ = 0.5f;
            if (vertex.x > 0) dbLenX = -0.5f;
            if (vertex.z > 0) dbLenZ = -0.5f;
            cornerA.set(vertex.x - dirX - dbLenX, minY, vertex.z - dirZ - dbLenZ);
            cornerB.set(vertex.x - dirX - dbLenX, minY, vertex.z + dirZ + dbLenZ);
            cornerC.set(vertex.x - dirX - dbLenX, maxY, vertex.z - dirZ - dbLenZ);
            cornerD.set(vertex.x - dirX - dbLenX, maxY, vertex.z + dirZ + dbLenZ);
            cornerE.set(vertex.x + dirX + dbLenX, minY, vertex.z - dirZ - dbLenZ);
            cornerF.set(vertex.x + dirX + dbLenX, minY, vertex.z + dirZ + dbLenZ);
            cornerG.set(vertex.x + dirX + dbLenX, maxY, vertex.z - dirZ - dbLenZ);
            cornerH.set(vertex.x + dirX + dbLenX, maxY, vertex.z + dirZ + dbLenZ);
            BoxShapeBuilder.build(builder, cornerA, cornerB, cornerC, cornerD, cornerE, cornerF, cornerG, cornerH);
            // Cap vertices sit at maxY + 0.8, and their order must match earClipVertices, because
            // the triangle indices come from that array.
            vertexData.add(vertex.x);
            vertexData.add(maxY + 0.8f);
            vertexData.add(vertex.z);
        }
        // With fewer than three points there is no polygon to triangulate, so only the boxes are
        // built.
        if (vertices.size >= 3) builder.addMesh(vertexData.toArray(), triangulator.computeTriangles(earClipVertices).toArray());
        // The old model is disposed before it is replaced, so its GPU buffers are not left behind.
        if (model != null) model.dispose();
        model = modelBuilder.end();
        instance = new ModelInstance(model);
        ready = true;
    }
}
