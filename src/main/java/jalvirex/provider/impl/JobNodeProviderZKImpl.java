/*
 * Stores each JobNodeInfo as a serialized ZooKeeper node under one parent path, keyed by its id,
 * and reports additions, updates and removals as change events. The constructor connects a Curator
 * client, makes sure the parent path exists and starts a PathChildrenCache over it. The cache's
 * listener turns child events into ADD, UPDATE or REMOVE calls to fireChangedEvent. Writes go
 * straight to ZooKeeper and then refresh the cache entry for the path they touched, while every
 * read is served from the cache. The client and cache are shared by all methods and stay open
 * until close is called.
 */
package jalvirex.provider.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.utils.ZKPaths;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;

import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.JobNodeInfo;
import jalvirex.provider.JobNodeProvider;
import jalvirex.provider.event.ChangeEventObserverImpl;
import jalvirex.provider.event.ChangeTypes;

/**
 * This class is an implementation class of JobNodeProvider.
 * The JobNodeProvider writes and reads the <code>JobNodeInfo</code> instances
 * to/from the ZooKeeper.
 * The format of ZooKeeper in JobNodeProviderZKImpl can be
 * <code>job_nodes{id =>JobNodeInfo}</code>.
 * @see JobNodeInfo
 * @see JobNodeProvider
 */
public class JobNodeProviderZKImpl extends ChangeEventObserverImpl<JobNodeInfo> implements JobNodeProvider {
    private CuratorFramework client;
    /**
     * Local mirror of the children of jobNodePath, including their data. get, exist and getAll
     * read only from it, so changes made by other clients appear once its watches have delivered
     * them.
     */
    private PathChildrenCache cache;
    private String jobNodePath;
    
    private Logger LOGGER = Logger.getLogger(JobNodeProviderZKImpl.class);

    /**
     * The constructor of the class.
     */
    public JobNodeProviderZKImpl(String zkConnectionString, String zkBasePath) throws JalvirexException{
        try{
            // With a base of "/jalvirex" this yields "/jalvirex/job_nodes". Every job node is a
            // direct child of it, named by its id.
            this.jobNodePath = ZKPaths.makePath(zkBasePath, "job_nodes");
            // Waits 1000 ms before the first retry and lengthens the wait exponentially, giving up
            // after 3 retries of a failed operation.
            RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 3);
            this.client = CuratorFrameworkFactory.newClient(zkConnectionString, 
                    retryPolicy);
            this.client.start();
            // Creates any missing nodes along jobNodePath before the cache starts, so the cache
            // has an existing parent to watch.
            ZKPaths.mkdirs(this.client.getZookeeperClient().getZooKeeper(), this.jobNodePath);
            // true keeps each child's data in the cache; get, getAll and the listener all
            // deserialize those bytes.
            cache = new PathChildrenCache(client, this.jobNodePath, true);
            // BUILD_INITIAL_CACHE makes start block until the current children are loaded, so
            // reads right after construction already see existing job nodes.
            cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
            
            cache.getListenable().addListener(
                    new PathChildrenCacheListener() {
                        @Override
                        public void childEvent(CuratorFramework client,
                                PathChildrenCacheEvent event) throws Exception {
                            // Each branch deserializes the data carried by the event and passes it
                            // on with the matching change type; for a removal this is the last
                            // cached value of the deleted node.
                            switch(event.getType()){
                            case CHILD_ADDED:
                            {
                                JobNodeInfo jobNode = (JobNodeInfo)SerializeHelper.deserialize(event.getData().getData());
                                LOGGER.info("a job node added: " + jobNode);
                                fireChangedEvent(ChangeTypes.ADD, 
                                        jobNode);
                                break;
                            }
                            case CHILD_UPDATED:
                            {
                                JobNodeInfo jobNode = (JobNodeInfo)SerializeHelper.deserialize(event.getData().getData());
                                LOGGER.info("update job node added: " + jobNode);                                
                                fireChangedEvent(ChangeTypes.UPDATE, 
                                        jobNode);
                                break;
                            }
                            case CHILD_REMOVED:
                            {
                                JobNodeInfo jobNode = (JobNodeInfo)SerializeHelper.deserialize(event.getData().getData());
                                LOGGER.info("a job node removed: " + jobNode);                                
                                fireChangedEvent(ChangeTypes.REMOVE, 
                                        jobNode);
                                break;
                            }
                            // Connection-state and initialization events carry no job node and are
                            // only logged.
                            default:
                                LOGGER.warn("fire an unknown event: " + event.getType());
                            }
                        }
                    }
            );
        }catch (Exception ex) {
            // Any setup failure, including an unreachable server, surfaces as code 310, after the
            // client and cache started so far are closed.
            close();
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }

    /**
     * Closes the cache before the client it relies on. closeQuietly swallows close errors, so the
     * constructor's failure path can call this even when either one was never created.
     */
    public void close(){
        CloseableUtils.closeQuietly(cache);
        CloseableUtils.closeQuietly(client);
    }
    
    /* (non-Javadoc)
     * @see jalvirex.provider.JobNodeProvider#add(jalvirex.model.JobNodeInfo)
     */
    @Override
    public void add(JobNodeInfo jobNode) throws JalvirexException {
        add(jobNode, true);
    }

    /* (non-Javadoc)
     * @see jalvirex.provider.JobNodeProvider#add(jalvirex.model.JobNodeInfo, boolean)
     */
    @Override
    public void add(JobNodeInfo jobNode, boolean isPersistent) throws JalvirexException {
        try{
            // A persistent node stays until it is removed; an ephemeral one is deleted by
            // ZooKeeper when this client's session ends. Creating an id that already exists fails
            // and surfaces as PROVIDER_ERROR.
            client.create()
            .withMode(isPersistent ? CreateMode.PERSISTENT : CreateMode.EPHEMERAL)
            .forPath(ZKPaths.makePath(this.jobNodePath, jobNode.id), 
                    SerializeHelper.serialize(jobNode));
            
            // Refreshes the cache entry for the new path now, so an immediate get or exist
            // reflects the write instead of waiting for the watch.
            cache.rebuildNode(ZKPaths.makePath(this.jobNodePath, jobNode.id));
            fireChangedEvent(ChangeTypes.ADD, jobNode);
        }catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }

    /* (non-Javadoc)
     * @see jalvirex.provider.JobNodeProvider#remove(java.lang.String)
     */
    @Override
    public void remove(String jobNodeId) throws JalvirexException {
        try{
            // The current value is read first so the REMOVE event can carry it. An unknown id
            // gives null here, and the delete below then fails with PROVIDER_ERROR.
            JobNodeInfo jobNode = get(jobNodeId);
            client.delete()
            .forPath(ZKPaths.makePath(this.jobNodePath, jobNodeId));
            cache.rebuildNode(ZKPaths.makePath(this.jobNodePath, jobNodeId));
            fireChangedEvent(ChangeTypes.REMOVE, jobNode);
        }catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }

    /* (non-Javadoc)
     * @see jalvirex.provider.JobNodeProvider#exist(java.lang.String)
     */
    @Override
    public boolean exist(String jobNodeId) throws JalvirexException {
        try{
            if (cache.getCurrentData(ZKPaths.makePath(this.jobNodePath, jobNodeId)) != null)
                return true;
            return false;
        } catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }

    /* (non-Javadoc)
     * @see jalvirex.provider.JobNodeProvider#get(java.lang.String)
     */
    @Override
    public JobNodeInfo get(String jobNodeId) throws JalvirexException {
        try{
            ChildData childData = cache.getCurrentData(ZKPaths.makePath(this.jobNodePath, jobNodeId));
            if (childData == null)
                return null;
            
            return (JobNodeInfo)SerializeHelper.deserialize(childData.getData());
        } catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }

    /* (non-Javadoc)
     * @see jalvirex.provider.JobNodeProvider#getAll()
     */
    @Override
    public List<JobNodeInfo> getAll() throws JalvirexException {
        try{
            List<ChildData> dataList = cache.getCurrentData();
            List<JobNodeInfo> jobNodeList = new ArrayList<JobNodeInfo>();
            for (ChildData data : dataList) {
                jobNodeList.add((JobNodeInfo)SerializeHelper.deserialize(data.getData()));
            }
            return jobNodeList;
        }catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }

}
