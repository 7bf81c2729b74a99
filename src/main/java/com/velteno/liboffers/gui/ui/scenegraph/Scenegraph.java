package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** Class which manages all nodes in the offers scenegraph */
public class Scenegraph
{
    //-------------------------------------------------------------------------------------------
    // Life cycle

    /// Instance
    private static Scenegraph ourInstance = null;


    //-------------------------------------------------------------------------------------------
    // Private members

    /// List of all nodes active within the scene graph, ordered from rear to front of the scene @private
    private ArrayList<SceneNode> nodes;

    /// List of nodes that are yet to created
    private ArrayList<HashMap<String, Object>> createNodes;

    /// List of nodes that are yet to be added @private
    private ArrayList<SceneNode> addNodes;

    /// List of nodes to be removed at end of current scene graph update @private
    private ArrayList<SceneNode> removeNodes;

    /// List of messages that are pending processing
    private ArrayList<HashMap<String, Object>> messages;


    //-------------------------------------------------------------------------------------------
    // Private static constants

    /// Logging tag
    private static final String LOG_TAG = "OffersScenegraph";

    /// Specifies whether Scenegraph logging to console is enabled or not
    private static final boolean ENABLE_SCENEGRAPH_LOG = false;

    /// Specifies whether scene node logging to console is enabled or not
    public static final boolean ENABLE_SCENENODE_LOG = false;


    //-------------------------------------------------------------------------------------------
    // Public/private constructor and destructor

    /// Retrieves the current shared instance of the scenegraph (creating it if neccessary)
    public static Scenegraph getInstance()
    {
        // Created lazily. A call after releaseInstance creates a fresh, empty graph.
        if (ourInstance == null)
        {
            ourInstance = new Scenegraph ();
        }
        return ourInstance;
    }

    /// Releases the current shared instance of the scenegraph
    public static void releaseInstance()
    {
        if (ourInstance != null)
        {
            // All held nodes are shut down before the shared reference is dropped.
            ourInstance.shutdown();
            ourInstance = null;
        }
    }

    /// Returns whether the scenegraph currently has an active shared instance
    public static boolean hasSharedInstance()
    {
        boolean result = false;
        if (ourInstance != null)
        {
            result = true;
        }
        return result;
    }

    /// Constructor
    Scenegraph()
    {
        OffersLog.d (LOG_TAG, "Constructor", ENABLE_SCENEGRAPH_LOG);

        // Create lists
        nodes = new ArrayList<SceneNode> ();
        createNodes = new ArrayList<HashMap<String, Object>> ();
        addNodes = new ArrayList<SceneNode> ();
        removeNodes = new ArrayList<SceneNode>();
        messages = new ArrayList<HashMap<String, Object>>();
    }

    /// Shuts down the scenegraph
    public void shutdown ()
    {
        OffersLog.d (LOG_TAG, "Scenegraph shutdown", ENABLE_SCENEGRAPH_LOG);

        // Remove all pending nodes
        removeAllNodesToBeRemoved();
        removeAllNodesToBeAdded();
        // Pending creations are only descriptions with no instances, so they are discarded without
        // any shutdown.
        removeAllNodesToBeCreated();

        // Remove all nodes from the graph
        removeAllNodes();
    }


    //-------------------------------------------------------------------------------------------
    // Public methods - Node management

    /// Queues node with specified class name to be added to the scene graph (transfers ownership of the node to graph)
    public void createNode(String className, Boolean top, HashMap<String, Object> data)
    {
        // With no context, the class's public no-argument constructor is used when the node is
        // created.
        createNode (className, top, data, null, null);
    }

    /// Queues node with specified class name to be added to the scene graph (transfers ownership of the node to graph)
    public void createNode(String className, Boolean top, HashMap<String, Object> data, Context context)
    {
        createNode (className, top, data, context, null);
    }

    /// Queues node with specified class name to be added to the scene graph (transfers ownership of the node to graph)
    public void createNode(String className, Boolean top, HashMap<String, Object> data, Context context, ScenegraphDelegate delegate)
    {
        OffersLog.d (LOG_TAG, "createNode", ENABLE_SCENEGRAPH_LOG);

        // Create add data and add to create nodes array
        HashMap<String, Object> addData = new HashMap<String, Object> (3);
        addData.put ("class", className);
        // A null top fails when it is unboxed in updateGraphState, and the node is then not added.
        addData.put ("top", top);
        if (data != null)
        {
            addData.put ("data", data);
        }
        if (context != null)
        {
            addData.put ("context", context);
        }
        if (delegate != null)
        {
            addData.put ("delegate", delegate);
        }
        // Instantiation is deferred to the next update. className must be a fully qualified name
        // that Class.forName can load, for a SceneNode with a public no-argument or public
        // (Context) constructor.
        createNodes.add (addData);
    }

    /// Queues specified node to be added to the scene graph (transfers ownership of the node to graph)
    public void addNode(SceneNode node)
    {
        if (node != null)
        {
            OffersLog.d (LOG_TAG, "addNode", ENABLE_SCENEGRAPH_LOG);
            // The node is appended at the front (drawn last) during the next update. Duplicates
            // are not checked.
            addNodes.add (node);
        }
        else
        {
            throw new IllegalArgumentException ("Trying to add invalid node to scenegraph");
        }
    }

    /// Removes the specified node from the scene graph
    public void removeNode(SceneNode node)
    {
        if (node != null)
        {
            OffersLog.d (LOG_TAG, "removeNode", ENABLE_SCENEGRAPH_LOG);

            // Mark node for removal and return
            removeNodes.add (node);
        }
        else
        {
            throw new IllegalArgumentException ("Trying to remove invalid node from scenegraph");
        }
    }

    /// Removes all nodes in the scene graph of the specified type
    public void removeAllNodesOfType(Class type)
    {
        for (SceneNode node : nodes)
        {
            // The class must match exactly, so subclasses are not included. Nodes still waiting to
            // be created or added are not affected.
            if (node.getClass() == type)
            {
                removeNodes.add (node);
            }
        }
    }

    /// This method is called internally to completely empty the graph
    void removeAllNodes()
    {
        // Shutdown all nodes before clearing the array
        for (SceneNode sceneNode : nodes)
        {
            sceneNode.shutdown();
        }
        nodes.clear();
    }

    /// Returns the number of nodes in the scenegraph
    public Integer numberOfNodesInScene()
    {
        return nodes.size();
    }

    /// Returns the number of nodes in the scenegraph of the specified type
    public Integer numberOfNodesInSceneOfType(Class type)
    {
        Integer numberOfNodes = 0;

        // Check nodes that belong to scene graph
        for (SceneNode sceneNode : nodes)
        {
            // Nodes still waiting in createNodes are not counted here.
            if (sceneNode.getClass() == type)
            {
                numberOfNodes += 1;
            }
        }

        // Check this against the nodes that have yet to be added to the scene graph
        for (SceneNode sceneNode : addNodes)
        {
            if (sceneNode.getClass() == type)
            {
                numberOfNodes += 1;
            }
        }

        return numberOfNodes;
    }

    /// Removes any nodes which are yet to be created
    public void removeAllNodesToBeCreated()
    {
        createNodes.clear();
    }

    /// Returns the number of nodes that are yet to be created and added to the scene
    public Integer numberOfNodesToBeCreated()
    {
        return createNodes.size();
    }

    /// Returns the number of nodes that are yet to be created and added to the scene that are of the specified type
    public Integer numberOfNodesToBeCreatedOfType(Class type)
    {
        Integer numberOfNodes = 0;
        Class nodeClass = null;
        String className = null;

        // Iterate through array to calculate this value
        for (HashMap<String, Object> nodeData : createNodes)
        {
            className = (String) nodeData.get ("class");
            if (className != null && className.length() > 0)
            {
                try
                {
                    // A class that cannot be loaded is logged and left out of the count.
                    nodeClass = Class.forName (className);

                    // Check whether this node belongs to the type specified
                    if (nodeClass == type)
                    {
                        numberOfNodes += 1;
                    }
                }
                catch (ClassNotFoundException ex)
                {
                    OffersLog.e (LOG_TAG, "Class not found when counting nodes to be created");
                }
            }
        }

        return numberOfNodes;
    }

    /// Removes all nodes which are yet to be added to the scene
    public void removeAllNodesToBeAdded()
    {
        // Shutdown all nodes before clearing the array
        for (SceneNode sceneNode : addNodes)
        {
            // These nodes were never in the graph, but the graph owns them, so they are still shut
            // down.
            sceneNode.shutdown();
        }
        addNodes.clear();
    }

    /// Returns the number of nodes that are yet to be added to the scene
    public Integer numberOfNodesToBeAddedToScene()
    {
        return addNodes.size();
    }

    /// Returns the number of nodes that are yet to be added to the scene within the specified class
    public Integer numberOfNodesToBeAddedToSceneOfType(Class type)
    {
        Integer numberOfNodes = 0;

        // Iterate through array to calculate this value
        for (SceneNode sceneNode : addNodes)
        {
            if (sceneNode.getClass() == type)
            {
                numberOfNodes += 1;
            }
        }

        return numberOfNodes;
    }

    /// Removes all nodes which are yet to be removed to the scene
    public void removeAllNodesToBeRemoved()
    {
        // Shutdown all nodes before clearing the array
        for (SceneNode sceneNode : removeNodes)
        {
            OffersLog.d (LOG_TAG, "Removing scene node from graph: " + sceneNode, ENABLE_SCENEGRAPH_LOG);
            sceneNode.shutdown();
            // The node is shut down even if it is not in the graph. Only the first occurrence in
            // the list is removed.
            nodes.remove (sceneNode);
        }
        removeNodes.clear();
    }

    /// Returns the number of nodes that are yet to be removed from the scene
    public Integer numberOfNodesToBeRemovedFromScene()
    {
        return removeNodes.size();
    }

    /// Recreates the assets on all nodes contained within the scene graph
    public void recreateAssetsForAllNodes()
    {
        for (SceneNode node : nodes)
        {
            node.recreateAssets();
        }
    }

    /// Sends a message to nodes of the specified type contained within the scene
    public void sendMessageToNodesOfType(Class type, HashMap<String, Object> message)
    {
        // Create final message
        HashMap<String, Object> finalMessage = new HashMap<String, Object>(2);
        // Delivery compares class names exactly, so subclasses of type do not receive the message.
        finalMessage.put ("class", type.getName());
        finalMessage.put ("message", message);

        // Store message in queue for processing
        messages.add (finalMessage);
    }

    /// Processes message queue - delivers messages to requested nodes based on class type
    void processMessageQueue()
    {
        String className = null;

        // Deliver each queued message
        for (HashMap<String, Object> other : messages)
        {
            className = (String) other.get ("class");
            if (className != null && className.length() > 0)
            {
                HashMap<String, Object> message = (HashMap<String, Object>) other.get ("message");

                if (message != null)
                {
                    // Send message to all nodes of the requested type
                    for (SceneNode node : nodes)
                    {
                        if (node.getClass().getName().equals (className))
                        {
                            // Every receiving node gets the same message map instance.
                            node.processMessage (message);
                        }
                    }
                }
            }
        }
        // If a processMessage call throws, this line is not reached and every queued message is
        // delivered again on the next update.
        messages.clear();
    }


    //-------------------------------------------------------------------------------------------
    // Public methods - Node updating and rendering

    /** Updates the scene graph
     * @param dt Time between frames in seconds
     * @param framerateDeltaRatio Ratio between current framerate and target framerate */
    public void update (double dt, double framerateDeltaRatio)
    {
        // Process message queue and update each node in the graph
        try
        {
            // Each phase has its own try block, so a failure in one does not skip the phases after
            // it.
            processMessageQueue ();
        }
        catch (Throwable ex)
        {
            OffersLog.e (LOG_TAG, "Failed to process messages");
            ex.printStackTrace ();
        }

        // Update scene graph contents
        try
        {
            updateGraphState ();
        }
        catch (Throwable ex)
        {
            OffersLog.e (LOG_TAG, "Failed to update graph state");
            ex.printStackTrace ();
        }

        // Update remaining nodes
        for (SceneNode node : nodes)
        {
            // Update node in graph
            try
            {
                // Each node is guarded separately, so one failing node does not stop the rest from
                // updating.
                node.update (dt, framerateDeltaRatio);
            }
            catch (Throwable ex)
            {
                OffersLog.e (LOG_TAG, "Failed to update node " + node);
                ex.printStackTrace ();
            }
        }
    }

    /// Internal method responsible for adding, removing and creating nodes
    void updateGraphState()
    {
        // Add nodes from array queue before updating graph itself
        Class nodeClass = null;
        Constructor contextInitConstructor = null;
        Constructor defaultConstructor = null;
        String className = null;
        Boolean onTop = false;
        HashMap<String, Object> initialisationData = null;
        Context context = null;
        // The order is creations, then added nodes, then removals.
        for (HashMap<String, Object> nodeToAddData : createNodes)
        {
            // Determine next node to add using its class name
            className = (String) nodeToAddData.get ("class");
            if (className != null && className.length() > 0)
            {
                OffersLog.d (LOG_TAG, "Creating node of class: " + className, ENABLE_SCENEGRAPH_LOG);

                // Store some addition information about the node that is to be created
                onTop = (Boolean) nodeToAddData.get ("top");
                initialisationData = (HashMap<String, Object>)nodeToAddData.get ("data");
                context = (Context)nodeToAddData.get ("context");

                try
                {
                    nodeClass = Class.forName (className);
                    if (nodeClass != null)
                    {
                        SceneNode newNode = null;
                        try
                        {
                            // Create SceneNode instance
                            OffersLog.d (LOG_TAG, "Constructing scene node", ENABLE_SCENEGRAPH_LOG);
                            // The presence of a context decides which public constructor is looked
                            // up. A class without that constructor ends up in the
                            // NoSuchMethodException handler.
                            if (context != null)
                            {
                                // Locate constructor taking a context parameter
                                contextInitConstructor = nodeClass.getConstructor (Context.class);
                                newNode = (SceneNode)contextInitConstructor.newInstance (context);
                            }
                            else
                            {
                                // Locate constructor with no parameters
                                defaultConstructor = nodeClass.getConstructor ();
                                newNode = (SceneNode)defaultConstructor.newInstance ();
                            }

                            // Pass this node any initialisation data required
                            if (newNode != null)
                            {
                                try
                                {
                                    // Attempt to initialise node with any provided data
                                    OffersLog.d (LOG_TAG, "Initialising scene node", ENABLE_SCENEGRAPH_LOG);
                                    newNode.initialise (initialisationData);
                                }
                                catch (Throwable ex)
                                {
                                    // Cleanup and rethrow exception so that it can be handled appropriately
                                    OffersLog.e (LOG_TAG, "Exception occured when trying to initialise node");
                                    ex.printStackTrace();
                                    // A node that fails to initialise is shut down and never
                                    // inserted. The outer handler logs the rethrown exception.
                                    newNode.shutdown ();
                                    throw ex;
                                }
                            }

                            // Finally add the new node into the graph
                            OffersLog.d (LOG_TAG, "Adding scene node to graph: " + newNode, ENABLE_SCENEGRAPH_LOG);
                            // True appends the node at the end, so it is drawn last and appears in
                            // front. False inserts it at index 0, at the rear.
                            if (onTop)
                            {
                                nodes.add (newNode);
                            }
                            else
                            {
                                nodes.add (0, newNode);
                            }

                            // Does this data specify a scenegraph delegate?
                            if (nodeToAddData.containsKey ("delegate") == true)
                            {
                                // Extract the scenegraph delegate and notify it nodeToAdd has been added
                                ScenegraphDelegate scenegraphDelegate = (ScenegraphDelegate)nodeToAddData.get ("delegate");
                                // The delegate is notified only after the node is already in the
                                // graph.
                                scenegraphDelegate.OnNodeAdded (newNode);
                            }
                        }
                        catch (java.lang.NoSuchMethodException ex)
                        {
                            OffersLog.e (LOG_TAG, "No such method when trying to add node");
                        }
                        catch (java.lang.InstantiationException ex)
                        {
                            OffersLog.e (LOG_TAG, "Instantiation exception when trying to add node");
                        }
                        catch (Throwable ex)
                        {
                            // Any issues constructing or initialising the node will be handled here
                            // log the error message allowing processing of the scene graph to continue
                            OffersLog.e (LOG_TAG, "Exception when trying to add node");
                            ex.printStackTrace();
                        }
                    }
                }
                catch (ClassNotFoundException ex)
                {
                    OffersLog.e (LOG_TAG, "Class not found when trying to add node");
                }
            }
        }
        // The queue is cleared even when some creations failed, so failed creations are never
        // retried.
        createNodes.clear ();

        // Now add any nodes that were created separate to the createNodes array
        for (SceneNode node : addNodes)
        {
            OffersLog.d (LOG_TAG, "Adding scene node to graph: " + node, ENABLE_SCENEGRAPH_LOG);
            nodes.add (node);
        }
        // Removals run after additions. A node that is added and removed in the same frame is shut
        // down and taken out before any update or draw.
        addNodes.clear();

        // Remove any nodes marked for removal
        removeAllNodesToBeRemoved();
    }

    /** Draws each node in the graph using the specified projection matrix
     * @param projectionMatrix 4x4 matrix to use for projection */
    public void drawWithProjectionMatrix(float [] projectionMatrix)
    {
        // Begin rendering each node in the scene graph
        for (SceneNode node : nodes)
        {
            // Nodes are drawn in list order, rear first, so later nodes cover earlier ones.
            node.draw (projectionMatrix);
        }
    }


    //-------------------------------------------------------------------------------------------
    // Public methods - Node Collision and Query

    /// Test the collision with a point and all other nodes active in the scene
    public SceneNode pointCollision (PointF point)
    {
        SceneNode collision = null;
        // front to rear: the nodes drawn last are on top
        for (int index = nodes.size () - 1; index >= 0; index--)
        {
            SceneNode node = nodes.get (index);
            if (node.hitTest (point) == true)
            {
                collision = node;
                break;
            }
        }
        return collision;
    }

    /// Test the collision of the specified node and all other nodes active in the scene
    public SceneNode nodeCollision (SceneNode nodeToTest)
    {
        // Determine point and radius to use for nodeToTest
        PointF pointToTest = nodeToTest.position();
        // nodeToTest does not need to be in the graph, and its own collision flag is not checked.
        float radiusToTest = nodeToTest.radius();

        // Test against all nodes in the scene
        SceneNode collidedNode = null;
        // This scans rear to front and returns the rearmost colliding node, the opposite order to
        // pointCollision.
        for (SceneNode node : nodes)
        {
            // Nodes are compared by identity, so only nodeToTest itself is skipped.
            if (node != nodeToTest && node.collisionEnabled() == true && node.hitTest (pointToTest, radiusToTest) == true)
            {
                collidedNode = node;
                break;
            }
        }

        return collidedNode;
    }
}
