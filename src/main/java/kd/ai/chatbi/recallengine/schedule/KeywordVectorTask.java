/*
 * Triggers a background vector save for each knowledge record that matches a fixed status and type
 * filter, as a scheduled task. A config flag can switch the whole run off before anything is
 * queried. For each record, its sign is used twice: it sets the scene session on RecallService,
 * and, parsed as a long, it looks up the index table name and vector index. The save is then
 * handed to RecallThreadUtils. Any exception stops the run and is reported back through the task
 * map before it is rethrown.
 */
package kd.ai.chatbi.recallengine.schedule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.recallengine.common.entity.Knowledge;
import kd.ai.chatbi.recallengine.common.utils.RecallThreadUtils;
import kd.ai.chatbi.recallengine.service.RecallService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;

public class KeywordVectorTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(KeywordVectorTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("========== 开始向量化调度任务 ===========");

        try {
            // The default is "false", so the sync runs unless the key is set to a value that
            // Boolean.parseBoolean reads as true ("true" in any case).
            boolean similarityClose = Boolean.parseBoolean(
                    ChatBiConfig.getConfigValue("cbi_recall_similarity_close", "false"));
            if (similarityClose) {
                log.info("KeywordVectorTask 向量库关闭，跳过同步");
                return;
            }

            RecallService recallService = (RecallService) ServiceFactory.getService("RecallService");
            LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
            // Both filter values are comma-separated lists handed to queryKnowledge as they are.
            // LinkedHashMap keeps the keys in the order they are put.
            filter.put("fstatus", "0,2,3");
            filter.put("ftype", "nameConfig,dimensionValue,packageConfig,filterConfig,fallbackConfig,recommQuestion");
            List<Knowledge> knowledges = recallService.queryKnowledge(filter);

            if (CollectionUtils.isNotEmpty(knowledges)) {
                for (Knowledge knowledge : knowledges) {
                    Long knId = knowledge.getId();
                    String sign = knowledge.getSign();

                    // Called before the index lookup and before the save is submitted, so both run
                    // with the session tied to this record's sign.
                    recallService.setCbbSceneSessionId("CHATBI_EMBN", sign);
                    // The sign must be a decimal long; otherwise Long.parseLong throws
                    // NumberFormatException, which reaches the outer catch and ends the loop for
                    // all remaining records.
                    Map<String, Object> indexInfo = recallService.queryIndexInfoById(Long.parseLong(sign));
                    if (null == indexInfo) {
                        log.error("KeywordVectorTask 索引表数据不存在，knowledgeId:{}", knId);
                        continue;
                    }

                    String tableName = (String) indexInfo.get("tableName");
                    String vectorIndex = (String) indexInfo.get("vectorIndex");
                    // The lambda reads the sign from the record again and captures the table name
                    // and index read just above. The log that follows records only that the save
                    // was handed off, not that it finished.
                    RecallThreadUtils.execute(() -> recallService
                            .saveVector(knowledge.getSign(), tableName, knId, vectorIndex));
                    log.info("KeywordVectorTask 触发向量同步任务成功，knowledgeId:{}", knId);
                }
            }
        } catch (Exception e) {
            log.error("KeywordVectorTask 定时任务执行失败", e);
            // The caller sees status "error" and progress 0 with the exception message. The thrown
            // KDBizException carries only a generic text, so the cause is kept only in the log.
            map.put("status", "error");
            feedbackProgress(0, e.getMessage(), map);
            throw new KDBizException("定时任务KeywordVectorTask执行失败");
        }

    }
}
