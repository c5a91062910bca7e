/*
 * Serves developer-portal requests that compare or write back versioned files, and holds helpers
 * that clone or pull a git repository with JGit. getConflictFiles builds one two-sided JSON
 * payload (svncontent/svnname against localecontent/localename) from one of three sources:
 * encrypted, compressed request values for a metadata merge; encrypted values plus commit ids
 * packed into filepath in new git mode; or files read through BizScriptService under a configured
 * root. updateToLocale writes edited content back, either through saveFileToLocal in new git mode
 * or through per-type update and save services. Request handlers reply through setReturnData, and
 * permission checks run first through verifyInterface.
 */
package kd.bos.web.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.servicehelper.util.VersionManageUtil;
import kd.bos.web.DispatchServiceHelper;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GITManagerAction {

    private static final String SCRIPT = "script";

    private static final String BIZ_SCRIPT_SERVICE = "BizScriptService";

    private static final String SUCCESS = "success";

    /**
     * Value of the type parameter that selects the metadata-merge branch of getConflictFiles.
     */
    private static final String METADATA_MERGE = "merge";

    /**
     * Type value that, in new git mode, lets getConflictFiles skip verifyInterface.
     */
    private static final String LOG = "log";

    static Log logger = LogFactory.getLog(GITManagerAction.class);

    /**
     * Each early return writes its own reply, so exactly one payload is written per call.
     */
    public void getConflictFiles(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, Object> map = new HashMap<>(2);
        //自己屏蔽权限：新版git的log类型只比较请求中的加密内容，不读服务器文件，不需要权限
        String type = request.getParameter("type");

        // The check is skipped only when type is log and new git mode is on; any other type, or
        // the old mode, must pass verifyInterface first.
        if(!LOG.equals(type) || !DevportalCommonUtil.isEnableNewGit()) {
            if (!verifyInterface(map)) {
                setReturnData(response, map);
                return;
            }
        }
        String gitRepository = request.getParameter("gitrepository");
        String filePath = request.getParameter("filepath");
        String localMeta = request.getParameter("personalgitrepository");
        // In the old mode the remote copy lives in a sibling folder named after the personal
        // repository plus temp, e.g. /repos/dev becomes /repos/devtemp.
        String remoteMeta = localMeta + "temp";
        String projectUrl = request.getParameter("projecturl");
        request.getParameter("uuid");
        // filepath must be present because split is called on it; by default the name is the text
        // after the last slash, so a/b/Form.xml gives Form.xml.
        String[] pathParts = filePath.split("/");
        boolean isNewGit = DevportalCommonUtil.isEnableNewGit();
        String fileName = pathParts[pathParts.length - 1];
        if (isNewGit) {
            //如果是新版本git，则需要从路径里加密的信息验证
            String[] split = filePath.split("\\$\\$");
            // In new git mode filepath carries commit ids after $$ separators, so the name checked
            // is everything before the first $$, e.g. a/Form.xml$$c1$$c2 gives a/Form.xml, path
            // included.
            fileName = split[0];
        }
        // 对文件名做校验
        map.clear();
        // map was emptied just before, so a rejected file type replies with only what
        // checkFileType put into it.
        if (!VersionManageUtil.checkFileType(fileName, map)) {
            setReturnData(response, map);
            return;
        }

        // Here personalgitrepository and gitrepository hold encrypted, compressed XML rather than
        // paths; each is decoded and then uncompressed, in that order, and shown as base against
        // merged.
        if (METADATA_MERGE.equals(type)) {
            // 如果是元数据合并
            String baseXml = Encrypters.decode(localMeta);
            baseXml = VersionManageUtil.unCompress(baseXml);
            String mergeXml = Encrypters.decode(gitRepository);
            mergeXml = VersionManageUtil.unCompress(mergeXml);
            Map<String, Object> res = handleMetaMerge(baseXml, mergeXml, fileName);
            // The hide list goes out with the diff payload under the key hide, naming whitespace
            // and rightarrow.
            List<String> hide = new ArrayList<>();
            hide.add("whitespace");
            hide.add("rightarrow");
            res.put("hide", hide);
            setReturnData(response, res);
            return;
        }
        // projecturl carries the earlier XML and gitrepository the current XML, both encrypted and
        // compressed as in the merge branch.
        if(isNewGit){
            //如果是新版本git，则需要从路径里加密的信息验证
            String baseXml = Encrypters.decode(projectUrl);
            baseXml = VersionManageUtil.unCompress(baseXml);
            String mergeXml = Encrypters.decode(gitRepository);
            mergeXml = VersionManageUtil.unCompress(mergeXml);
            String[] split = filePath.split("\\$\\$");
            String[] nameParts = split[0].split("/");
            // Unlike fileName, the label uses only the last path segment of the part before the
            // first $$.
            String name = nameParts[nameParts.length-1];
            // Worked cases, with String.split dropping trailing empty parts: F.xml$$$$ is an added
            // file with no ids; F.xml$$$$c2 is a deleted file whose split[2] c2 becomes the
            // current id; F.xml$$c1$$ is a modified file with only c1 as the last id;
            // F.xml$$c1$$c2 sets both.
            String lastCommitId = "";
            String currentCommitId = "";
            // 特化处理
            if(filePath.contains("$$$$")){
                // 新增删除文件
                if(filePath.endsWith("$$")) {
                    // 新增
                } else{
                    // 删除，只有当前版本
                    currentCommitId = split[2];
                }
            } else {
                if(filePath.endsWith("$$")) {
                    // 修改，只有比较版本
                    lastCommitId = split[1];
                } else {
                    // 都有
                    lastCommitId = split[1];
                    currentCommitId = split[2];
                }
            }


            // Earlier content fills the svn side and current content the local side, each labelled
            // with its commit id and the name.
            Map<String, Object> res = handleGitDiff(baseXml, mergeXml, name, lastCommitId, currentCommitId);
            List<String> hide = new ArrayList<>();
            hide.add("whitespace");
            hide.add("rightarrow");
            res.put("hide", hide);
            setReturnData(response, res);
            return;
        }
        // 通过分隔符获取绝对路径，版本库须在服务器设定的根目录之内
        String remoteFilePath = remoteMeta + File.separator + filePath;
        String localFilePath = localMeta + File.separator + filePath;
        // The root comes from the system property devportal.gitrepository.root, falling back to
        // the working directory.
        String gitRoot = System.getProperty("devportal.gitrepository.root", System.getProperty("user.dir"));
        // All four checks must pass: both repositories under the root, and each file path under
        // its repository, after the paths are made absolute and .. segments normalised; e.g. with
        // root /git and repository /git/dev, filepath ../../etc/x resolves outside /git/dev and is
        // refused.
        if (!isInsideFolder(gitRoot, remoteMeta) || !isInsideFolder(gitRoot, localMeta)
                || !isInsideFolder(remoteMeta, remoteFilePath) || !isInsideFolder(localMeta, localFilePath)) {
            Map<String, Object> invalid = new HashMap<>(2);
            invalid.put(SUCCESS, false);
            invalid.put("message", "filepath is invalid");
            setReturnData(response, invalid);
            return;
        }
        // 简单的实现避免机器盗窃文件
        String checkedRemoteFilePath = checkFilePath(remoteFilePath);
        // After the containment check both paths still go through checkFilePath, so the strings
        // sent to BizScriptService carry no literal ../ sequence.
        String checkedLocalFilePath = checkFilePath(localFilePath);
        String localeContent = null;
        String remoteContent = null;
        Map<String, Object> result = new HashMap<>();
        // Script files are read through getScriptFileByPath and any other type through
        // getPageFile, on both the remote and the local side.
        if (SCRIPT.equals(type)) {
            remoteContent = getScriptFile(checkedRemoteFilePath);
            result.put("svncontent", remoteContent);
        } else {
            result.put("svncontent", getPageFile(checkedRemoteFilePath));
        }
        // 远程暂时没有svn版本的文件名，用Remote File
        result.put("svnname", "Remote File " + fileName);
        // 本地文件读取
        if (SCRIPT.equals(type)) {
            localeContent = getScriptFile(checkedLocalFilePath);
            result.put("localecontent", localeContent);
        } else {
            result.put("localecontent", getPageFile(checkedLocalFilePath));
        }
        // 暂无本地版本的文件名，用Local File
        result.put("localename", "Local File " + fileName);
        setReturnData(response, result);
    }
    /**
     * Labels come from the localized resources GITManagerAction_0 and GITManagerAction_1 with the
     * name filled into %s; the base XML goes on the svn side and the merged XML on the local side.
     */
    private Map<String, Object> handleMetaMerge(String lastXml, String xml, String name) {
        Map<String, Object> result = new HashMap<>();
        result.put("svncontent", lastXml);
        result.put("svnname", String.format(ResManager.loadKDString("基准元数据%s", "GITManagerAction_0", "bos-webactions", new Object[0]), name));
        result.put("localecontent", xml);
        result.put("localename", String.format(ResManager.loadKDString("合并元数据%s", "GITManagerAction_1", "bos-webactions", new Object[0]), name));
        return result;
    }

    /**
     * Same keys as handleMetaMerge, but each label is the commit id, a space and the name, so an
     * empty id gives a leading space, e.g. " F.xml".
     */
    private Map<String,Object> handleGitDiff(String lastXml , String xml, String name, String lastCommit, String currentCommit){
        Map<String,Object> result = new HashMap<>();
        result.put("svncontent", lastXml);
        result.put("svnname", lastCommit + " " + name);
        result.put("localecontent", xml);
        result.put("localename", currentCommit + " " + name);
        return result;
    }

    /**
     * Both readers pass the path to BizScriptService and cast the reply to String, so a non-String
     * reply throws ClassCastException.
     */
    private String getScriptFile(String localFilePath) {
        return (String)DispatchServiceHelper.invokeBOSService(BIZ_SCRIPT_SERVICE, "getScriptFileByPath", localFilePath);
    }

    private String getPageFile(String filePath) {
        return (String)DispatchServiceHelper.invokeBOSService(BIZ_SCRIPT_SERVICE, "getPageFile", filePath);
    }

    /**
     * Unlike getConflictFiles, verifyInterface must always pass here; in new git mode bizappid is
     * handed to updateFileToLocal as the file name.
     */
    public void updateToLocale(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> map = new HashMap<>(2);
        if (!verifyInterface(map)) {
            setReturnData(response, map);
            return;
        }
        String id = request.getParameter("id");
        String bizAppId = request.getParameter("bizappid");
        String content = request.getParameter("content");
        String type = request.getParameter("type");
        String personalGitRepository = request.getParameter("personalgitrepository");
        boolean isNewGit = DevportalCommonUtil.isEnableNewGit();
        if (isNewGit) {
            // 如果是git新版本，按照以下的方式更新，不会保存成git文件
            updateFileToLocal(bizAppId, content, personalGitRepository, response);
            return;
        }
        // Old mode: the app number picks the app's folder, giving personal/metadata/APPNO as the
        // repository where updated files are saved.
        String appNumber = (String)DispatchServiceHelper.invokeBOSService("BizAppService", "getAppNumberByAppId", bizAppId);
        String metaDataGitRepository = personalGitRepository + File.separator + "metadata" + File.separator + appNumber;
        Map<String, Object> result = new HashMap<>();
        // For script and page, content is updated first and the file then saved into the
        // repository, with success taken only from the update; app content is only updated, and an
        // unknown type replies with an empty object.
        if (SCRIPT.equalsIgnoreCase(type)) {
            boolean flag =
                    (Boolean)DispatchServiceHelper.invokeBOSService(BIZ_SCRIPT_SERVICE, "gitUpdateScript", id, content);
            DispatchServiceHelper.invokeBOSService(BIZ_SCRIPT_SERVICE, "gitSaveScriptFile", id, metaDataGitRepository);
            result.put(SUCCESS, flag);
        } else if ("page".equalsIgnoreCase(type)) {
            boolean flag = (Boolean)DispatchServiceHelper.invokeBOSService(BIZ_SCRIPT_SERVICE, "updatePageContent", id, content);
            DispatchServiceHelper.invokeBOSService(BIZ_SCRIPT_SERVICE, "gitSaveFormFile", id, metaDataGitRepository);
            result.put(SUCCESS, flag);
        } else if ("app".equalsIgnoreCase(type)) {
            boolean flag = (Boolean)DispatchServiceHelper.invokeBOSService(BIZ_SCRIPT_SERVICE, "updateAppContent", id, content);
            result.put(SUCCESS, flag);
        }
        setReturnData(response, result);
    }

    /**
     * Serialises the map to JSON and writes it as the response body; each reply of the request
     * handlers goes out here.
     */
    private void setReturnData(HttpServletResponse response, Map<String, Object> result) throws IOException {
        String resultToString = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, resultToString);
    }

    /**
     * Blank inputs, values that are not encrypted and values that fail to decode all produce a
     * success false reply, so only a decoded repository path reaches saveFileToLocal.
     */
    private void updateFileToLocal(String fileName, String content, String metaGitRepository, HttpServletResponse response) throws IOException {
        // 新的保存文件方法，根据SVN地址，文件名，文件内容直接更新脚本
        Map<String,Object> result = new HashMap<>();
        if(StringUtils.isBlank(fileName) || StringUtils.isBlank(metaGitRepository)){
            result.put(SUCCESS, false);
            result.put("message","bizappid or personalGitRepository cannot be empty");
            setReturnData(response, result);
            return;
        }
        try{
            if(!Encrypters.isEncrypted(metaGitRepository)){
                result.put(SUCCESS,false);
                result.put("message", "personalgitrepository is invalid");
                setReturnData(response, result);
                return;
            }
            metaGitRepository = Encrypters.decode(metaGitRepository);
        }catch (Throwable validateErr){
            // 攻击者可能使用无法解析的字符串，屏蔽错误
            logger.error(validateErr);
            // Any Throwable from the check or the decode is logged and turned into the same
            // invalid reply instead of propagating.
            result.put(SUCCESS,false);
            result.put("message", "personalgitrepository is invalid");
            setReturnData(response, result);
            return;
        }
        boolean flag = (Boolean)DispatchServiceHelper.invokeBOSService(BIZ_SCRIPT_SERVICE,"saveFileToLocal",fileName,content, metaGitRepository);
        result.put(SUCCESS, flag);
        setReturnData(response, result);
    }

    /**
     * Clones first when the folder or its .git subfolder is missing, then opens .git and pulls
     * with the same username and password; pull errors are only logged and the method returns
     * normally.
     */
    public static void pull(String gitUrl, String tempGitRepository, String userName, String passWord) {
        File file = new File(tempGitRepository);

        String projectURL = tempGitRepository + File.separator + ".git";

        File gitFile = new File(projectURL);

        if (!file.exists() || !gitFile.exists()) {
            // 如果版本库或.git目录不存在，先克隆
            cloneRepository(gitUrl, tempGitRepository, userName, passWord);
        }
        Git git = null;
        try {
            git = Git.open(gitFile);
            PullCommand pull = git.pull();
            pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            pull.call();
        } catch (Exception e) {
            logger.error("拉取git出错：" + e.getMessage());
            return;
        } finally {
            // finally closes the repository whether or not the pull succeeded.
            if (git != null) {
                git.close();
            }
        }
    }

    /**
     * Deletes whatever is at the target first, so existing content is lost, then clones all
     * branches and closes the result. Returns success; noPermission when the error message
     * mentions Auth fail or not authorized; otherwise the raw message.
     */
    public static String cloneRepository(String gitUrl, String repository, String userName, String passWord) {
        try {
            deleteKd(new File(repository));
            CloneCommand cloneCommand = Git.cloneRepository();
            cloneCommand.setURI(gitUrl);
            cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            cloneCommand.setDirectory(new File(repository)).setCloneAllBranches(true).call().close();
            return "success";
        } catch (Exception e) {
            if (e.getMessage().contains("Auth fail") || e.getMessage().contains("not authorized")) {
                return "noPermission";
            }
            return e.getMessage();
        }
    }

    private static String delErrMsg = "delete file fail";

    /**
     * Deletes depth first: plain files directly, subfolders by recursion and the folder itself
     * last, since a directory can only be removed once empty. Each failure is only logged as a
     * warning and deletion goes on; a missing path also just logs.
     */
    private static void deleteKd(File file) {
        if (!file.isDirectory()) {
            if (!file.delete()) {
                logger.warn(delErrMsg);
            }
        } else if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                File delfile = fileList[i];
                if (!delfile.isDirectory()) {
                    if (!delfile.delete()) {
                        logger.warn(delErrMsg);
                    }
                } else if (delfile.isDirectory()) {
                    deleteKd(fileList[i]);
                }
            }
            if (!file.delete()) {
                logger.warn(delErrMsg);
            }
        }
    }

    /**
     * @description 防止拖库
     */
    private String checkFilePath(String path) {
        // Replaces every literal ../ with #, e.g. a/../b becomes a/#b.
        return path.replace("../", "#");
    }

    /**
     * Appending a separator before normalising yields an absolute, normalised base;
     * Path.startsWith compares whole name elements, so /git/dev2 is not inside /git/dev. Paths
     * that cannot be parsed count as outside.
     */
    private boolean isInsideFolder(String folder, String path) {
        try {
            Path base = Paths.get(folder + File.separator).toAbsolutePath().normalize();
            return Paths.get(path).toAbsolutePath().normalize().startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * checkPermission signals refusal by putting a success entry into the map, so no entry means
     * the caller may go on, and the filled map is what the caller sends back on refusal.
     */
    private boolean verifyInterface(Map<String, Object> result) {
        VersionManageUtil.checkPermission(result, true);
        return result.get(SUCCESS) == null;
    }

}
