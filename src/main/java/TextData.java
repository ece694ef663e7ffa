/**
 * The texts of the game; '|' breaks a line.
 */
public final class TextData {
	/**
	 * Opened by GunCanvas.loadText: 0 stage 0's opening, 1-4 its lessons by position, 5, 6, 7,
	 * 10 and 11 the openings of stages 1, 2, 3, 5 and 6, 8 the aircraft, 9 after its four keys,
	 * 12-14 after the bosses of stages 6-8.
	 */
	public static final String[] pages = new String[]{
		"佩恩，我是指挥部。|出发之前先到训练场熟悉一下装备。",
		"很好！用2、4、6、8键或方向键移动，1、3、7、9键斜向移动。",
		"按5键或中键开始射击，再按一次停止射击。",
		"按*键投掷手雷，手雷可以越过障碍物，但是数量有限。",
		"训练结束了。|恐怖分子已经开始行动，马上出发！",
		"前方是敌人的前哨。|消灭所有敌人，打开通道。",
		"小镇已被恐怖分子占领，|小心街道两旁的埋伏。",
		"敌人的营地就在前面，|据说营地后面有一个机场。",
		"这个飞行器还能用！|分别按一下上、下、左、右，试试操控。",
		"操控没有问题。|飞过海峡，追上恐怖分子！",
		"恐怖分子的车队正在逃跑，|追上他们！",
		"穿过这片丛林就是敌人的基地，|小心丛林里的战车。",
		"丛林里的敌人被消灭了，|继续前进！",
		"敌人的基地就在前面，|准备最后的战斗！",
		"恐怖分子的首领被消灭了！|任务完成！"
	};
	/**
	 * 0 after stage 0, 1 after stage 4, 2 the ending after stage 8.
	 */
	public static final String[] chapterTexts = new String[]{
		"第一章|训练结束后，佩恩接到命令：恐怖分子在边境建立了前哨，他必须独自穿过敌人的防线。",
		"第二章|佩恩驾驶飞行器越过海峡，在对岸降落。恐怖分子的首领就藏在前方的丛林深处。",
		"尾声|恐怖分子的基地被彻底摧毁，他们的首领再也不能威胁世界的和平。佩恩完成了任务，平安返回了部队。"
	};

	private TextData() {
	}
}
