/*
 * Hands out one cached VDBVectorStoreService per tenant account, embedding dimension and model
 * name, once the tenant has a non-empty default vector store property. A missing property throws a
 * business exception before any lookup. The first call for a key builds the service over the
 * default VDB client, wrapped for dimension checks, and attaches the pass-through plugin. Later
 * calls with the same key get that same instance.
 */
package kd.ai.chatbi.recallengine.vector.vdb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.chatbi.recallengine.common.enums.RecallErrorEnum;
import kd.ai.chatbi.recallengine.common.utils.RecallExceptionUtil;
import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingModel;
import kd.ai.chatbi.recallengine.vector.plugin.RecallVectorStorePlugin;
import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.ai.vdb.VDBManager;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

public class RecallVDBVectorStoreFactory {

    /**
     * Entries stay for the life of the JVM, since nothing in this class removes them.
     */
    private static final Map<String, VDBVectorStoreService> storeMap = new ConcurrentHashMap<>();

    public static VDBVectorStoreService create(EmbeddingModel embeddingModel) {
        // 检查配置
        String defaultVectorName = SystemPropertyUtils.getPropertyByTenant("ai.vdb.default");
        // This check runs on every call, even when a cached service exists, and the property value
        // plays no part in the cache key.
        if (StringUtils.isEmpty(defaultVectorName)) {
            throw new KDBizException(RecallExceptionUtil.buildErr(RecallErrorEnum.NOT_CONFIG_VECTOR_ERROR));
        }

        // 需要把租户Id单独当成KEY存起来
        String key = RequestContext.get().getAccountId() + "_" + embeddingModel.getDimension() + "_" + embeddingModel.getModelName();
        // computeIfAbsent on a ConcurrentHashMap builds at most one service per key under
        // concurrent calls. For example, account 1001, dimension 1024 and model m give the key
        // 1001_1024_m.
        return storeMap.computeIfAbsent(key, k -> {
            VDBVectorStoreService vdbVectorStoreService = new VDBVectorStoreService(embeddingModel, new VDBClientWrapper(VDBManager.getDefaultClient(), embeddingModel.getDimension(), embeddingModel.getModelName()));
            vdbVectorStoreService.addVectorStorePlugin(new RecallVectorStorePlugin());
            return vdbVectorStoreService;
        });
    }

}
