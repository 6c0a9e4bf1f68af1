/*
 * Draws a small orientation indicator on its own Canvas: six axis endpoints are rotated by the
 * inverse of a viewing transform and drawn as coloured lines from the canvas centre. setSize fixes
 * the canvas size, the centre and the axis length, then redraws. updateAxes stores the inverted
 * transform and redraws. drawAxes projects each endpoint by dropping its Z value.
 */
package com.interactivemesh.jfx.modelbrowser;

import javafx.geometry.Point3D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.transform.Affine;
import javafx.scene.transform.NonInvertibleTransformException;
import javafx.scene.transform.Transform;

final class ViewingAxes
{
	/**
	 * Pixel margin subtracted from the half-size before the axis length is scaled down.
	 */
	private double	border = 5.0;

	// XYZ axis points in 3D space (not transformed by viewing angles etc)
	private Point3D	ptXn = null;
	private Point3D	ptXp = null;
	private Point3D	ptYn = null;
	private Point3D	ptYp = null;
	private Point3D	ptZn = null;
	private Point3D	ptZp = null;

	// XYZ axis points on screen after transforms are applied.
	private Point3D	ptXn1 = null;
	private Point3D	ptXp1 = null;
	private Point3D	ptYn1 = null;
	private Point3D	ptYp1 = null;
	private Point3D	ptZn1 = null;
	private Point3D	ptZp1 = null;

	private Point3D centerXY = null;

	private final Canvas canvas;
	/**
	 * Only the rotation part is kept between draws, because drawAxes overwrites the translation
	 * with the canvas centre.
	 */
	private final Affine currViewingTransform = new Affine();

    private Font font = null;


	ViewingAxes(double sizePixels)
	{
		// The font is assigned before setSize because setSize draws immediately.
		font = new Font("Arial", 14.0);
		this.canvas = new Canvas(sizePixels, sizePixels);
		setSize(sizePixels);
	}

	Canvas getCanvas()
	{
		return canvas;
	}

	void setSize(final double sizePixels)
	{
		// The centre comes from sizePixels, not the wider width, so the spare 10% lies to the
		// right for labels; size 100 gives width 110 and centre (50, 50).
		canvas.setWidth(sizePixels * 1.1);  // Provides some horizontal padding
		canvas.setHeight(sizePixels);
		centerXY = new Point3D(sizePixels/2.0, sizePixels/2.0, 0.0);
		setupAxes(sizePixels);
		drawAxes();
	}

	void updateAxes(Transform viewingTransform)
	{
		// If inversion fails, this copy of the original transform is applied instead.
		Affine worldTransformInverse = new Affine(viewingTransform);

		try {
			worldTransformInverse = worldTransformInverse.createInverse();
		}
		catch(NonInvertibleTransformException ex) {
			ex.printStackTrace();
		}

		currViewingTransform.setToTransform(worldTransformInverse);

		drawAxes();
	}

	void redrawAxes()
	{
		drawAxes();
	}

	private void setupAxes(final double pixels)
	{
		// For example, 100 pixels with border 5 gives (50 - 5) * 0.9 = 40.5 pixels per half-axis.
		final double endPoint = (pixels / 2.0 - border) * 0.9;

		// Points along center of axis before transforms
		ptXn = new Point3D(-endPoint, 	0.0, 		0.0);
		ptXp = new Point3D(endPoint, 	0.0, 		0.0);
		ptYn = new Point3D(0.0, 		-endPoint, 	0.0);
		ptYp = new Point3D(0.0, 		endPoint, 	0.0);
		ptZn = new Point3D(0.0, 		0.0, 		-endPoint);
		ptZp = new Point3D(0.0, 		0.0, 		endPoint);
	}

	private void drawAxes()
	{
		// Any translation in the viewing transform is replaced so that the axes always stay
		// centred.
		currViewingTransform.setTx(centerXY.getX());
		currViewingTransform.setTy(centerXY.getY());
		currViewingTransform.setTz(0.0);

		ptXn1 = currViewingTransform.transform(ptXn);
		ptXp1 = currViewingTransform.transform(ptXp);
		ptYn1 = currViewingTransform.transform(ptYn);
		ptYp1 = currViewingTransform.transform(ptYp);
		ptZn1 = currViewingTransform.transform(ptZn);
		ptZp1 = currViewingTransform.transform(ptZp);


		final GraphicsContext gc = this.canvas.getGraphicsContext2D();

        gc.setFont(font);

        // The previous frame is cleared first, since every draw repaints all six segments and
        // labels.
        gc.clearRect(0.0, 0.0, canvas.getWidth(), canvas.getHeight());

        gc.setLineWidth(1.0);

        gc.setStroke(Color.RED);
        gc.strokeLine(ptXn1.getX(), ptXn1.getY(), centerXY.getX(), centerXY.getY());
        gc.strokeLine(centerXY.getX(), centerXY.getY(), ptXp1.getX(), ptXp1.getY());
        // Labels start at each projected endpoint, and the leading space keeps them off the line
        // tip.
        gc.strokeText(" + X", ptXp1.getX(), ptXp1.getY());
        gc.strokeText(" - X", ptXn1.getX(), ptXn1.getY());

        gc.setStroke(Color.LIMEGREEN);
        gc.strokeLine(ptYn1.getX(), ptYn1.getY(), centerXY.getX(), centerXY.getY());
        gc.strokeLine(centerXY.getX(), centerXY.getY(), ptYp1.getX(), ptYp1.getY());
        gc.strokeText(" + Y", ptYp1.getX(), ptYp1.getY());
        gc.strokeText(" - Y", ptYn1.getX(), ptYn1.getY());

        gc.setStroke(Color.DARKBLUE);
        gc.strokeLine(ptZn1.getX(), ptZn1.getY(), centerXY.getX(), centerXY.getY());
        gc.strokeLine(centerXY.getX(), centerXY.getY(), ptZp1.getX(), ptZp1.getY());
        gc.strokeText(" + Z", ptZp1.getX(), ptZp1.getY());
        gc.strokeText(" - Z", ptZn1.getX(), ptZn1.getY());
	}

}
