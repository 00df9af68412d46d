/*
 * Stores each JobSessionInfo as a persistent, serialized ZooKeeper node under the sessions child
 * of the base path, keyed by session id. The constructor connects a Curator client, creates that
 * path and starts a PathChildrenCache over it. Writes go straight to ZooKeeper and then refresh
 * the cache entry for their path, while reads are served from the cache only. No change events are
 * fired. Any failure is rethrown as a PROVIDER_ERROR JalvirexException.
 */
package jalvirex.provider.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;

import jalvirex.exception.JalvirexException;
import jalvirex.exception.JalvirexExceptionCode;
import jalvirex.model.JobSessionInfo;
import jalvirex.provider.JobSessionProvider;

/**
 * This class is an implementation class of JobSessionProvider.
 * The JobSessionProvider writes and reads the <code>JobSessionInfo</code> instances
 * to/from the ZooKeeper.
 * The format of ZooKeeper in JobSessionProviderZKImpl can be
 * <code>sessions{id =>JobSessionInfo}</code>.
 * @see JobSessionInfo
 * @see JobSessionProvider
 */
public class JobSessionProviderZKImpl implements JobSessionProvider {
    
    private final String sessionPath;
    
    private CuratorFramework client;
    private PathChildrenCache cache;

    public JobSessionProviderZKImpl(String zkConnectionString, String zkBasePath) throws JalvirexException {
        try{
            this.sessionPath = ZKPaths.makePath(zkBasePath, "sessions");
            RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 3);
            this.client = CuratorFrameworkFactory.newClient(zkConnectionString, 
                    retryPolicy);
            this.client.start();
            ZKPaths.mkdirs(this.client.getZookeeperClient().getZooKeeper(), this.sessionPath);
            cache = new PathChildrenCache(client, this.sessionPath, true);
            // Blocks until the existing sessions are loaded, so reads right after construction
            // already see them.
            cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
        }catch (Exception ex) {
            // The client and cache started so far are closed, so no thread outlives the failure.
            close();
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }

    /**
     * Cache first, then the client it depends on; closeQuietly swallows close errors, so this is
     * also usable on the constructor's failure path.
     */
    public void close(){
        CloseableUtils.closeQuietly(cache);
        CloseableUtils.closeQuietly(client);
    }

    @Override
    public void add(JobSessionInfo jobSession) throws JalvirexException {
        try{
            // Creation fails if a session with that id already exists; existing sessions go
            // through update instead.
            client.create()
            .withMode(CreateMode.PERSISTENT)
            .forPath(ZKPaths.makePath(this.sessionPath, jobSession.id), 
                    SerializeHelper.serialize(jobSession));
            // Refreshes the cached copy at once, so a following get returns the new session.
            cache.rebuildNode(ZKPaths.makePath(this.sessionPath, jobSession.id));
        }catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }

    @Override
    public void update(JobSessionInfo jobSession) throws JalvirexException {
        try{
            // setData only replaces the data of an existing node, so an unknown id fails with
            // PROVIDER_ERROR rather than creating the session.
            client.setData()
            .forPath(ZKPaths.makePath(this.sessionPath, jobSession.id), 
                    SerializeHelper.serialize(jobSession));
            cache.rebuildNode(ZKPaths.makePath(this.sessionPath, jobSession.id));
        }catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }

    @Override
    public void remove(String jobSessionId) throws JalvirexException {
        try{
            // Deleting an unknown id fails with PROVIDER_ERROR. After a successful delete,
            // rebuildNode drops the cached entry so exist turns false at once.
            client.delete()
            .forPath(ZKPaths.makePath(this.sessionPath, jobSessionId));
            cache.rebuildNode(ZKPaths.makePath(this.sessionPath, jobSessionId));
        }catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }

    @Override
    public boolean exist(String jobSessionId) throws JalvirexException {
        try{
            // Reads the cache only, so sessions written by other clients appear once the watch has
            // delivered them.
            if (cache.getCurrentData(ZKPaths.makePath(this.sessionPath, jobSessionId)) != null)
                return true;
            return false;
        } catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }

    @Override
    public JobSessionInfo get(String jobSessionId) throws JalvirexException {
        try{
            // An unknown id gives null rather than an error.
            ChildData childData = cache.getCurrentData(ZKPaths.makePath(this.sessionPath, jobSessionId));
            if (childData == null)
                return null;
            
            return (JobSessionInfo)SerializeHelper.deserialize(childData.getData());
        } catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }

    @Override
    public List<JobSessionInfo> getAll() throws JalvirexException {
        try{
            // Takes a snapshot of the cached children; with no sessions the result is an empty
            // list.
            List<ChildData> dataList = cache.getCurrentData();
            List<JobSessionInfo> sessionList = new ArrayList<JobSessionInfo>();
            for (ChildData data : dataList) {
                sessionList.add((JobSessionInfo)SerializeHelper.deserialize(data.getData()));
            }
            return sessionList;
        }catch (Exception ex) {
            throw new JalvirexException(JalvirexExceptionCode.PROVIDER_ERROR, ex);
        }
    }
}
