package com.velteno.liboffers.gui.bubblegui.badgenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.OfferSession.OffersCorner;
import com.velteno.liboffers.gui.OfferGUIDebug;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.SpriteTextOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * OpenGL Implementation of the BadgeNode.
 *
 */
public class BadgeNodeOpenGLImpl implements SceneNode {
	private static final String LOG_TAG = "OffersBadgeNode";

	// Interpolation rates used for different types of interpolation
	private static final float POSITION_INTERP_RATE = 0.7f;
    private static final float SCALE_INTERP_RATE = 0.7f;
	private static final float FADE_INTERP_RATE = 0.4f;

	// Class data
	private Context context;

    private Sprite badgeSprite;
    private Sprite badgeTextSprite;

	private String textString;
	private float textScale;
    private PointF textOffset;
	private Point textDimensions;
	private Typeface typeface;
	private int textColour;
	private int textBackgroundColour;
	private float fontSize;

	// Class state
	private PointF position;
	private PointF targetPosition;
	private PointF scale;
	private PointF targetScale;
	private float alphaMultiplier;
	private float targetAlphaMultiplier;
	private OffersCorner corner;
	private boolean shutdownWhenTargetAlphaMultiplierReached;

	/**
	 * Constructor
	 */
	public BadgeNodeOpenGLImpl( Context context )
	{
		this.context = context;
		this.position = new PointF();
		this.scale = new PointF();
        this.textDimensions = new Point();
		this.textOffset = new PointF();

	}

	/**
	 * Initialise the BadgeNode with the specified data.
	 */
	public void initialise( HashMap<String,Object> initialisationData )
	{
		OffersLog.d( LOG_TAG, "Badge Node Initialisation Data: " + initialisationData, OfferGUIDebug.ENABLE_GUI_LOGGING );

		// Reset here so a node that is initialised again after a fade-out request does not remove
		// itself.
		shutdownWhenTargetAlphaMultiplierReached = false;

		// Extract initialisation data

		// Text for the badge
		this.textString = (String)initialisationData.get( "text" );

		// Position the badge in the corner of the screen
		this.corner = OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
		// If the key is present with a null value, corner becomes null and
		// determinePositionFromCorner throws in its switch.
		if( initialisationData.containsKey( "corner" ) )
		{
			this.corner = (OffersCorner)initialisationData.get( "corner" );
		}

		// Determine scale and position
		float contentScaleFactor = DeviceUtils.contentScaleFactor( context );
		// The badge is 16 units square scaled for the device, for example 32 at a content scale
		// factor of 2.
		float squareBadgeDimension = 16 * contentScaleFactor;
		this.scale = new PointF( squareBadgeDimension, squareBadgeDimension );
		// targetScale is the same PointF object as scale, so they stay equal and nothing animates
		// until an "update" message assigns a new target object.
		this.targetScale = scale;
		PointF badgeCornerPosition = determinePositionFromCorner( corner );
		setPosition( badgeCornerPosition );
		// targetPosition shares the position object for the same reason. update() changes position
		// in place, so the two only separate once a new target is assigned.
		this.targetPosition = position;
		this.textScale = 8 * contentScaleFactor;
		this.textOffset = new PointF( 0.0f, 1.0f );

		// Create badge sprite
		this.textDimensions = new Point( 32, 32 );
		this.typeface = Typeface.DEFAULT_BOLD;
		this.textColour = 0xffffffff;
		this.textBackgroundColour = 0;
		String imageName = "badge.png";
		badgeSprite = new SpriteOpenGLImpl( getContext(), "badge", imageName );

		// Create text sprite
		fontSize = 34.0f;
		// The text string is passed both as the sprite name and as the text drawn, into a 32x32
		// texture at font size 34.
		badgeTextSprite = new SpriteTextOpenGLImpl( getContext(), textString, textString, textDimensions, Paint.Align.CENTER, typeface, fontSize, textColour, textBackgroundColour );

		// Alpha multiplier
		this.alphaMultiplier = 0.0f;
		this.targetAlphaMultiplier = 1.0f;

		// Update model matrices for the current position and scale
		updateMatrices();
	}

	/**
	 * Shutdown the BadgeNode and clean up all resources.
	 */
	public void shutdown()
	{
		// The null checks make repeated shutdown calls do nothing after the first.
		if( badgeSprite != null )
		{
			badgeSprite.shutdown();
			badgeSprite = null;
		}
		if( badgeTextSprite != null )
		{
			badgeTextSprite.shutdown();
			badgeTextSprite = null;
		}
	}

	/**
	 * Process messages related to the BadgeNode
	 */
	public void processMessage( HashMap<String,Object> messageData )
	{
		OffersLog.d( LOG_TAG, "Badge Node received message: " + messageData );
		String identifier = (String)messageData.get( "identifier" );
		// messageData must contain an "identifier" string. Unknown identifiers are ignored.
		if( identifier.equals( "update" ) )
		{
			String updateTextString = (String)messageData.get("text");
			if( updateTextString != null )
			{
				// Recreate the text sprite
				this.badgeTextSprite.shutdown();
				this.badgeTextSprite = null;

				// Update text data
				this.textString = updateTextString;
				this.badgeTextSprite = new SpriteTextOpenGLImpl( getContext(), textString, textString, textDimensions, Paint.Align.CENTER, typeface, fontSize, textColour, textBackgroundColour );

				float contentScaleFactor = DeviceUtils.contentScaleFactor( context );
				// Width grows by 8 units per character and height stays 16. For example "12" at a
				// content scale factor of 2 gives (8 + 2*8)*2 = 48 wide and 32 high. A single
				// character matches the initial 32x32 square.
				this.targetScale = new PointF( (8 + textString.length() * 8) * contentScaleFactor, 16 * contentScaleFactor );
                // The corner position does not depend on the text, but assigning a new PointF here
                // separates the target from the live position object.
                this.targetPosition = determinePositionFromCorner( this.corner );
			}
		}
		else if( identifier.equals( "shutdown" ) )
		{
			// Fade out smoothly and remove from the scene graph
			targetAlphaMultiplier = 0.0f;
			shutdownWhenTargetAlphaMultiplierReached = true;
		}
	}

	/**
	 * Perform update logic on the BadgeNode
	 */
	public void update( double timestep, double nominalTimestepFactor )
	{
		// Update matrices
		updateMatrices();

		// Alpha multiplier update
		float alphaMultiplierDifferenceFromTarget = targetAlphaMultiplier - alphaMultiplier;
		// Within 0.001 of the target, alpha is left as it is and never set exactly to the target
		// value.
		if( Math.abs( alphaMultiplierDifferenceFromTarget ) > 0.001f )
		{
			// Each step covers 40% of the remaining gap, scaled by nominalTimestepFactor. From 0
			// towards 1 at factor 1 this gives 0.4, then 0.64, then 0.784. The result is clamped
			// to [0, 1].
			float newAlphaMultiplier = alphaMultiplier + (alphaMultiplierDifferenceFromTarget * FADE_INTERP_RATE) * (float)nominalTimestepFactor;
			newAlphaMultiplier = Math.max( newAlphaMultiplier, 0.0f );
			setAlphaMultiplier( Math.min( newAlphaMultiplier, 1.0f) );
		}
		else
		{
			// Remove from scene if appropriate
			if( shutdownWhenTargetAlphaMultiplierReached )
			{
				// This is checked every frame once alpha has settled. Removal does not shut down
				// the sprites, and the rest of this update still runs.
				removeFromScene();
			}
		}

		// Scale update
		PointF scale = this.scale;
		float scaleDifferenceFromTargetX = targetScale.x - this.scale.x;
		if( Math.abs( scaleDifferenceFromTargetX ) > 0.001f )
		{
			float newScaleX = this.scale.x + (scaleDifferenceFromTargetX * SCALE_INTERP_RATE) * (float)nominalTimestepFactor;
			newScaleX = Math.max( newScaleX, 0.0f );
			// Clamping to the target stops the step from passing the target when the rate times
			// the factor exceeds 1, which happens when the factor is above about 1.43.
			scale.x = scaleDifferenceFromTargetX > 0 ? Math.min( newScaleX, targetScale.x ) : Math.max( newScaleX, targetScale.x );
		}
		float scaleDifferenceFromTargetY = targetScale.y - this.scale.y;
		if( Math.abs( scaleDifferenceFromTargetY ) > 0.001f )
		{
			float newScaleY = this.scale.y + (scaleDifferenceFromTargetY * SCALE_INTERP_RATE) * (float)nominalTimestepFactor;
			newScaleY = Math.max( newScaleY, 0.0f );
			scale.y = scaleDifferenceFromTargetY > 0 ? Math.min( newScaleY, targetScale.y ) : Math.max( newScaleY, targetScale.y );
		}
		setScale( scale );

		// Position update
		PointF position = this.position;
		float positionDifferenceFromTargetX = targetPosition.x - this.position.x;
		if( Math.abs( positionDifferenceFromTargetX ) > 0.001f )
		{
			// Unlike scale, position is not clamped to its target.
			position.x = this.position.x + (positionDifferenceFromTargetX * POSITION_INTERP_RATE) * (float)nominalTimestepFactor;
		}
		float positionDifferenceFromTargetY = targetPosition.y - this.position.y;
		if( Math.abs( positionDifferenceFromTargetY ) > 0.001f )
		{
			position.y = this.position.y + (positionDifferenceFromTargetY * POSITION_INTERP_RATE) * (float)nominalTimestepFactor;
		}
		setPosition( position );
	}

	/**
	 * Draw the BadgeNode
	 */
	public void draw( float[] projectionMatrix )
	{
		// Set up alpha blending
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Draw the badge background and text sprites
		badgeSprite.drawWithProjectionMatrix( projectionMatrix );
		badgeTextSprite.drawWithProjectionMatrix( projectionMatrix );
	}

	/**
	 * Perform a hit test with the specified point
	 */
	public boolean hitTest( PointF screenPoint )
	{
		// Always false, so the badge never takes touches.
		return false;
	}

	/**
	 * Perform a hit test with the specified point and tests within the given radius of this BadgeNode
	 */
	public boolean hitTest( PointF screenPoint, float withRadius )
	{
		return false;
	}

	/**
	 * Set the position of the node.
	 */
	public void setPosition( PointF position )
	{
		this.position = position;
	}

	/**
	 * Return the position of the node.
	 */
	public PointF position()
	{
		return this.position;
	}

	/**
	 * Set the speed of the node.
	 */
	public void setSpeed( float speed )
	{
	}

	/**
	 * Return the speed of the node.
	 */
	public float speed()
	{
		return 0.0f;
	}

	public void setDirection( PointF direction )
	{
	}

	/**
	 * Return the direction of the node.
	 */
	public PointF direction()
	{
		// Badge does not move
		return null;
	}

	/**
	 * Return the velocity of the node.
	 */
	public PointF velocity()
	{
		// Badge does not move
		return null;
	}

	/**
	 * Set the scale of this node.
	 */
	public void setScale( PointF scale )
	{
		this.scale = scale;
	}

	/**
	 * Return the scale of this node.
	 */
	public PointF scale()
	{
		return this.scale;
	}

	/**
	 * Set the rotation of this node.
	 */
	public void setRotation( PointF rotation )
	{
	}

	/**
	 * Get the rotation of this node.
	 */
	public PointF rotation()
	{
		return null;
	}

	/**
	 * Return the radius of this node.
	 */
	public float radius()
	{
		return 0.0f;
	}

	/**
	 * Set whether collision detection is enabled for this node.
	 */
	public void setCollisionEnabled( boolean collisionEnabled )
	{
		// Collision detection is not required for the badge currently
	}

	/**
	 * Return whether this node has collision detection enabled.
	 */
	public boolean collisionEnabled()
	{
		// Collision detection is not required for the badge currently
		return false;
	}

	/**
	 * Set whether this node allows collision state changes.
	 */
	public void setAllowCollisionChanges( boolean allowCollisionChanges )
	{
		// Collision detection is not required for the badge currently
	}

	/**
	 * Return whether this node allows collision state changes.
	 */
	public boolean allowCollisionChanges()
	{
		// Collision detection is not required for the badge currently
		return false;
	}

	/**
	 * Set alpha multiplier for this node used to modulate the alpha of the whole node.
	 */
	public void setAlphaMultiplier( float alphaMultiplier )
	{
		this.alphaMultiplier = alphaMultiplier;
		// Null checks let this run after shutdown() has released the sprites.
		if( badgeSprite != null )
		{
			badgeSprite.updateAlpha( alphaMultiplier );
		}
		if( badgeTextSprite != null )
		{
			badgeTextSprite.updateAlpha( alphaMultiplier );
		}
	}

	/**
	 * Return the alpha multiplier for this node used to modulate the alpha of the whole node.
	 */
	public float alphaMultiplier()
	{
		return this.alphaMultiplier;
	}

	/**
	 * Get the context associated with this SceneNode.
	 */
	public Context getContext()
	{
		return this.context;
	}

	/**
	 * Recreate any assets.
	 */
	public void recreateAssets()
	{
		// Recreate sprites
		if( badgeSprite != null )
		{
			badgeSprite.recreate();
		}
		// The text sprite is built again from the stored text settings rather than recreated in
		// place.
		this.badgeTextSprite = new SpriteTextOpenGLImpl( getContext(), textString, textString, textDimensions, Paint.Align.CENTER, typeface, fontSize, textColour, textBackgroundColour );
	}

	public void offerReleased( Intent message )
	{
		// This removes the node at once, with no fade, unlike the "shutdown" message.
		removeFromScene();
	}

	public void removeFromScene()
	{
		Scenegraph.getInstance().removeNode( this );
	}

	/**
	 * update() calls this before interpolating, so the matrices reflect the previous frame's
	 * position and scale. Both sprites must be non-null.
	 */
	void updateMatrices()
	{
		// Badge sprite model matrix
		float[] modelMatrix = new float[16];
		Matrix.setIdentityM( modelMatrix, 0 );
		Matrix.translateM( modelMatrix, 0, position.x, position.y, 0.0f );
		// Scale is applied after translation in the matrix, so the sprite is scaled about its own
		// origin and then moved to position.
		Matrix.scaleM( modelMatrix, 0, scale.x, scale.y, 1.0f );
		badgeSprite.setMatrix( modelMatrix );

		// Text sprite model matrix
		Matrix.setIdentityM( modelMatrix, 0 );
		Matrix.translateM( modelMatrix, 0, position.x + textOffset.x, position.y + textOffset.y, 0.0f );
		Matrix.scaleM( modelMatrix, 0, textScale, textScale, 1.0f );
		badgeTextSprite.setMatrix( modelMatrix );
	}

	private PointF determinePositionFromCorner( OffersCorner corner )
	{
		float contentScaleFactor = DeviceUtils.contentScaleFactor( this.context );
		// This is the inset from the screen edge. Top corners subtract from height, so y increases
		// upward. For example a 1080x1920 screen at factor 2, bottom-right, gives (1080 - 32, 30)
		// = (1048, 30).
		PointF positionOffset = new PointF( 16 * contentScaleFactor, 15 * contentScaleFactor );
		PointF position;
		// Both offsets are zero, so they do not change the result.
		float textScaleXOffset = 0.0f;
		float textScaleYOffset = 0.0f;
		RectF screenBounds = DeviceUtils.screenbounds( this.getContext() );
		switch( corner )
		{
			case OFFERS_CORNER_BOTTOM_LEFT:
				position = positionOffset;
				break;
			case OFFERS_CORNER_TOP_LEFT:
				position = new PointF( positionOffset.x, screenBounds.height() - positionOffset.y - textScaleYOffset );
				break;
			case OFFERS_CORNER_TOP_RIGHT:
				position = new PointF( screenBounds.width() - positionOffset.x - textScaleXOffset, screenBounds.height() - positionOffset.y - textScaleYOffset );
				break;
			case OFFERS_CORNER_BOTTOM_RIGHT:
			default:
				position = new PointF( screenBounds.width() - positionOffset.x - textScaleXOffset, positionOffset.y );
				break;
		}
		return position;
	}
}
