/*
 * Animates a particle burst in the scenegraph. initialise() must run first: it reads the emitter
 * and particle settings from a map and resets the clock. Each update() ages, moves, grows and
 * fades the live particles, drops expired ones, then emits new ones at a fractional rate while the
 * emitter's age is under its duration; once the duration has passed and no particle is left, the
 * emitter removes itself. draw() renders the live particles' sprites, each with its own model
 * matrix rebuilt on every update.
 */
package com.velteno.liboffers.gui.ui.scenenodes.emitternode.opengl;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.gui.OfferGUIDebug;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * OpenGL Implementation of the EmitterNode.
 *
 * Emits particles described by the "objectProperties" of its initialisation data, at a given rate,
 * for a given duration, and removes itself from the scenegraph once its duration is over and its
 * last particle has faded.
 */
public class EmitterNodeOpenGLImpl implements EmitterNode {
	private static final String LOG_TAG = "OffersEmitterNode";

	private static final Random random = new Random();

	/** A single emitted particle */
	private static class Particle
	{
		Sprite sprite;
		PointF position;
		PointF direction;
		PointF scale;
		/**
		 * Seconds since the particle was emitted; it expires once this reaches particleDuration.
		 */
		float age;
	}

	// Class data
	private Context context;
	private HashMap<String, Object> objectProperties;
	private EmitterType type;

	// Emitter configuration
	private float duration;
	private float numberOfObjectsToEmitPerSecond;
	private int maximumNumberOfObjectsActive;
	private int maximumNumberOfObjectsToEmit;
	private float diameter;

	// Particle configuration
	private String particleImage;
	private String particleIdentifier;
	private float particleDuration;
	private float particleSpeed;
	private PointF particleScale;
	private float particleTargetAlphaMultiplier;
	private float particleScaleFactor;

	// Class state
	private PointF position;
	private PointF rotation;
	private PointF scale;
	private float alphaMultiplier;
	private float age;
	/**
	 * Fractional particles owed: at 2.5 per second and 0.1 s steps it gains 0.25 per update, so
	 * one particle comes out every fourth update.
	 */
	private float emitAccumulator;
	/**
	 * Total emitted since initialise(), capped by maximumNumberOfObjectsToEmit even while older
	 * particles expire.
	 */
	private int numberOfObjectsEmitted;
	private ArrayList<Particle> particles;

	/**
	 * Constructor
	 */
	public EmitterNodeOpenGLImpl( Context context )
	{
		this.context = context;
		this.position = new PointF();
		this.rotation = new PointF();
		this.scale = new PointF( 1.0f, 1.0f );
		// The list exists from construction, so shutdown() and draw() work even before
		// initialise().
		this.particles = new ArrayList<Particle>();
	}

	/**
	 * Initialise the EmitterNode with the specified data.
	 */
	@SuppressWarnings("unchecked")
	public void initialise( HashMap<String,Object> initialisationData )
	{
		OffersLog.d( LOG_TAG, "Emitter Node Initialisation Data: " + initialisationData, OfferGUIDebug.ENABLE_GUI_LOGGING );

		// The properties must be a HashMap or the cast throws ClassCastException; a missing entry
		// is rejected just below.
		this.objectProperties = (HashMap<String, Object>)initialisationData.get( "objectProperties" );
		if( objectProperties == null )
		{
			throw new IllegalArgumentException( "No object properties specified for emitter" );
		}

		// Emitter configuration
		this.duration = floatValue( initialisationData, "duration", 1.0f );
		this.numberOfObjectsToEmitPerSecond = floatValue( initialisationData, "numberOfObjectsToEmitPerSecond", 1.0f );
		this.maximumNumberOfObjectsActive = intValue( initialisationData, "maximumNumberOfObjectsActive", 1 );
		this.maximumNumberOfObjectsToEmit = intValue( initialisationData, "maximumNumberOfObjectsToEmit", 1 );
		this.diameter = floatValue( initialisationData, "diameter", 0.0f );
		this.type = EmitterType.ET_POINT;
		if( initialisationData.containsKey( "type" ) )
		{
			this.type = (EmitterType)initialisationData.get( "type" );
		}
		if( initialisationData.containsKey( "position" ) )
		{
			PointF startPosition = (PointF)initialisationData.get( "position" );
			// The start position is copied, so the emitter does not follow later changes to the
			// caller's PointF; rotation and scale below are kept by reference.
			setPosition( new PointF( startPosition.x, startPosition.y ) );
		}
		if( initialisationData.containsKey( "rotation" ) )
		{
			setRotation( (PointF)initialisationData.get( "rotation" ) );
		}
		if( initialisationData.containsKey( "scale" ) )
		{
			setScale( (PointF)initialisationData.get( "scale" ) );
		}

		// Particle configuration
		this.particleImage = (String)objectProperties.get( "image" );
		if( particleImage == null || particleImage.isEmpty() )
		{
			throw new IllegalArgumentException( "No particle image specified for emitter" );
		}
		this.particleIdentifier = (String)objectProperties.get( "identifier" );
		if( particleIdentifier == null )
		{
			particleIdentifier = "particle";
		}
		// The particle lifetime defaults to the emitter duration, so duration must be read before
		// this line; the particle scale likewise defaults to diameter.
		this.particleDuration = floatValue( objectProperties, "duration", duration );
		this.particleSpeed = floatValue( objectProperties, "speed", 0.0f );
		this.particleScale = new PointF( floatValue( objectProperties, "scaleX", diameter ), floatValue( objectProperties, "scaleY", diameter ) );
		// With the default target of 0, particles fade from full alpha to transparent over their
		// lifetime.
		this.particleTargetAlphaMultiplier = floatValue( objectProperties, "targetAlphaMult", 0.0f );
		this.particleScaleFactor = floatValue( objectProperties, "scaleFactor", 1.0f );

		this.alphaMultiplier = 1.0f;
		this.age = 0.0f;
		this.emitAccumulator = 0.0f;
		this.numberOfObjectsEmitted = 0;
	}

	/**
	 * Shutdown the EmitterNode and clean up all resources.
	 */
	public void shutdown()
	{
		// Each particle owns its sprite, so every sprite is shut down before the list is emptied.
		for( Particle particle : particles )
		{
			particle.sprite.shutdown();
		}
		particles.clear();
	}

	/**
	 * Process messages related to the EmitterNode
	 */
	public void processMessage( HashMap<String,Object> messageData )
	{
	}

	/**
	 * Perform update logic on the EmitterNode: age and move the particles, emit new ones, and
	 * remove the emitter from the scene once it is done.
	 */
	public void update( double timestep, double nominalTimestepFactor )
	{
		age += (float)timestep;

		// Age, move, grow and fade the active particles
		Iterator<Particle> iterator = particles.iterator();
		while( iterator.hasNext() )
		{
			Particle particle = iterator.next();
			particle.age += (float)timestep;
			// Expired particles are shut down and removed through the iterator, which avoids
			// ConcurrentModificationException while the list is walked.
			if( particle.age >= particleDuration )
			{
				particle.sprite.shutdown();
				iterator.remove();
				continue;
			}
			// Movement is per second: speed 10 over a 0.1 s step moves 1 unit along the unit
			// direction.
			particle.position.x += particle.direction.x * particleSpeed * (float)timestep;
			particle.position.y += particle.direction.y * particleSpeed * (float)timestep;
			// Raising the factor to the nominal timestep factor keeps growth per second the same
			// at any frame rate: factor 1.02 over a step twice the nominal one gives 1.0404, as
			// two nominal steps would.
			float growth = (float)Math.pow( particleScaleFactor, nominalTimestepFactor );
			particle.scale.x *= growth;
			particle.scale.y *= growth;
			float life = particle.age / particleDuration;
			// Alpha goes linearly from 1 to the target over the lifetime, times the emitter's
			// alpha: target 0 at a quarter of the lifetime gives 0.75.
			particle.sprite.updateAlpha( (1.0f + (particleTargetAlphaMultiplier - 1.0f) * life) * alphaMultiplier );
			updateMatrix( particle );
		}

		// Emit new particles while the emitter is running
		if( age < duration )
		{
			emitAccumulator += numberOfObjectsToEmitPerSecond * (float)timestep;
			// Several particles can come out in one update when the accumulator holds more than 1;
			// while a cap blocks emission the accumulator keeps its credit.
			while( emitAccumulator >= 1.0f
					&& particles.size() < maximumNumberOfObjectsActive
					&& numberOfObjectsEmitted < maximumNumberOfObjectsToEmit )
			{
				emitAccumulator -= 1.0f;
				emitParticle();
			}
		}
		else if( particles.isEmpty() )
		{
			// Removal waits until the duration has passed and the last particle has expired in the
			// loop above; before that, the emitter stays in the scene without emitting.
			removeFromScene();
		}
	}

	/**
	 * Draw the EmitterNode's particles
	 */
	public void draw( float[] projectionMatrix )
	{
		GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
		for( Particle particle : particles )
		{
			particle.sprite.drawWithProjectionMatrix( projectionMatrix );
		}
	}

	private void emitParticle()
	{
		Particle particle = new Particle();
		// A new sprite is made for each particle and is shut down when that particle expires.
		particle.sprite = new SpriteOpenGLImpl( getContext(), particleIdentifier, particleImage );
		particle.position = new PointF( position.x, position.y );
		double angle = random.nextDouble() * 2.0 * Math.PI;
		// The angle is uniform over a full turn, so the unit direction can point anywhere.
		particle.direction = new PointF( (float)Math.cos( angle ), (float)Math.sin( angle ) );
		particle.scale = new PointF( particleScale.x, particleScale.y );
		particle.age = 0.0f;
		// A new particle starts at age 0, so its alpha is just the emitter's alpha.
		particle.sprite.updateAlpha( alphaMultiplier );
		updateMatrix( particle );
		particles.add( particle );
		numberOfObjectsEmitted++;
	}

	private void updateMatrix( Particle particle )
	{
		float[] modelMatrix = new float[16];
		Matrix.setIdentityM( modelMatrix, 0 );
		// Translate, then rotate about the z axis by rotation.x degrees, then scale, so each
		// vertex is scaled first, then rotated, then moved to the particle; the emitter's own
		// scale is not applied.
		Matrix.translateM( modelMatrix, 0, particle.position.x, particle.position.y, 0.0f );
		Matrix.rotateM( modelMatrix, 0, rotation.x, 0.0f, 0.0f, 1.0f );
		Matrix.scaleM( modelMatrix, 0, particle.scale.x, particle.scale.y, 1.0f );
		particle.sprite.setMatrix( modelMatrix );
	}

	private static float floatValue( HashMap<String, Object> data, String key, float defaultValue )
	{
		Object value = data.get( key );
		// Any Number type is accepted; a missing key, null or non-number gives the default.
		return value instanceof Number ? ((Number)value).floatValue() : defaultValue;
	}

	private static int intValue( HashMap<String, Object> data, String key, int defaultValue )
	{
		Object value = data.get( key );
		return value instanceof Number ? ((Number)value).intValue() : defaultValue;
	}

	/**
	 * The emitter itself is not hit by touches.
	 */
	public boolean hitTest( PointF screenPoint )
	{
		return false;
	}

	public boolean hitTest( PointF screenPoint, float withRadius )
	{
		return false;
	}

	public Context getContext()
	{
		return this.context;
	}

	public PointF position()
	{
		return this.position;
	}

	public void setPosition( PointF position )
	{
		this.position = position;
	}

	public float radius()
	{
		// Half the configured diameter, so 0 when no diameter was given.
		return diameter * 0.5f;
	}

	public float alphaMultiplier()
	{
		return this.alphaMultiplier;
	}

	public void setAlphaMultiplier( float alphaMultiplier )
	{
		this.alphaMultiplier = alphaMultiplier;
	}

	public PointF rotation()
	{
		return this.rotation;
	}

	public void setRotation( PointF rotation )
	{
		this.rotation = rotation;
	}

	public PointF scale()
	{
		return this.scale;
	}

	public void setScale( PointF scale )
	{
		this.scale = scale;
	}

	/**
	 * The emitter does not move.
	 */
	public PointF velocity()
	{
		// A new zero vector is returned each call, so changing it has no effect on the emitter.
		return new PointF();
	}

	public float speed()
	{
		return 0.0f;
	}

	/**
	 * Speed, direction and collision setters do nothing: the emitter stays put and never collides.
	 */
	public void setSpeed( float speed )
	{
	}

	public PointF direction()
	{
		return new PointF();
	}

	public void setDirection( PointF direction )
	{
	}

	/**
	 * Collision detection is not required for the emitter.
	 */
	public boolean collisionEnabled()
	{
		return false;
	}

	public void setCollisionEnabled( boolean collisionEnabled )
	{
	}

	public boolean allowCollisionChanges()
	{
		return false;
	}

	public void setAllowCollisionChanges( boolean allowCollisionChanges )
	{
	}

	/**
	 * Recreate the particles' sprites.
	 */
	public void recreateAssets()
	{
		// Only the sprites are recreated; particle positions, ages and scales carry on.
		for( Particle particle : particles )
		{
			particle.sprite.recreate();
		}
	}

	public void removeFromScene()
	{
		Scenegraph.getInstance().removeNode( this );
	}
}
